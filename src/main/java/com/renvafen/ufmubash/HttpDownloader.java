package com.renvafen.ufmubash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an uri into a file over HttpURLConnection.
 */
public class HttpDownloader {
	public interface DownloadProgressListener {
		int getUpdateThreshold();

		/** Returning true stops the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * A response other than 2xx, or a content type in unacceptableMimeTypes, throws before the file
	 * is created. The listener hears every getUpdateThreshold() bytes; when it asks to stop, or the
	 * transfer fails, the partial file is deleted, so it is never taken for a finished download.
	 * Example: a "text/html; charset=utf-8" answer is refused when "text/html" is unacceptable.
	 */
	public static void download(String uri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		try {
			if (acceptHeader != null && acceptHeader.length() > 0)
				connection.setRequestProperty("Accept", acceptHeader);

			int responseCode = connection.getResponseCode();
			// Redirects that are not followed also arrive here as 3xx and fail.
			if (responseCode < 200 || responseCode >= 300)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters are dropped and the type is lower-cased, so unacceptableMimeTypes
				// must hold lower-case types without parameters.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}

			if (listener != null)
				listener.setTotalBytes(connection.getContentLengthLong());

			boolean complete = false;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long nextUpdate = listener != null ? listener.getUpdateThreshold() : Long.MAX_VALUE;
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Example: with a threshold of 65536, the first call comes once 65536 bytes or
					// more are written. The next call comes 65536 bytes after that count.
					if (progressBytes >= nextUpdate) {
						if (listener.onProgress(progressBytes))
							return;
						nextUpdate = progressBytes + listener.getUpdateThreshold();
					}
				}
				complete = true;
			} finally {
				if (!complete)
					file.delete();
			}
		} finally {
			// Disconnects on every exit, including the early HTTP and content type errors.
			connection.disconnect();
		}
	}
}
