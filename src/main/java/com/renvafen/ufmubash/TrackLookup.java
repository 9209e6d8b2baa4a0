package com.renvafen.ufmubash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads a live station's status from its SHOUTcast v1 status page, /7.html on the station's
 * server. The page body is one line: current,status,peak,max,unique,bitrate,songtitle, usually
 * wrapped in html and body tags.
 */
final class TrackLookup
{
	/**
	 * Receives a lookup's result: the station's data, or an error code for the station.
	 */
	interface TrackListener
	{
		void onTrack(TrackData track);

		void onError(String station, int errorCode);
	}

	// The station cannot be reached or its URL is unusable; the station is bad.
	static final int ERROR_CONNECT = -1;
	// The server answered but the page could not be read; it may work later.
	static final int ERROR_READ = -2;
	// The page is not a SHOUTcast status line; the station is bad.
	static final int ERROR_FORMAT = -3;

	private final String station;
	private TrackData track = TrackData.empty();
	private int errorCode;

	TrackLookup(String station)
	{
		this.station = station;
	}

	/**
	 * Fetches and parses the status page. This blocks, so it runs off the main thread.
	 */
	void fetch()
	{
		String page;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(new URL(station), "/7.html").openConnection();
			// SHOUTcast v1 serves its html pages only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A timeout throws SocketTimeoutException, which is not a ConnectException, so it ends
			// as ERROR_READ.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			if(status != HttpURLConnection.HTTP_OK)
			{
				// No status page (404) means no SHOUTcast v1 server; other answers may change.
				errorCode = (status == HttpURLConnection.HTTP_NOT_FOUND)? ERROR_FORMAT : ERROR_READ;
				return;
			}
			page = readPage(connection.getInputStream());
		}
		catch(MalformedURLException | UnknownHostException | ConnectException e)
		{
			// Only these three mark the station as bad; every other IOException is ERROR_READ.
			errorCode = ERROR_CONNECT;
			return;
		}
		catch(IOException e)
		{
			errorCode = ERROR_READ;
			return;
		}
		finally
		{
			// Runs on every path, including the early return after a non-200 status.
			if(connection != null)
				connection.disconnect();
		}
		// page is always set here, since every failure above returns.
		track = parse(page);
		if(track == null)
		{
			// report gets empty data, never null.
			track = TrackData.empty();
			errorCode = ERROR_FORMAT;
		}
	}

	/**
	 * Hands the result to the listener. After an error the listener also gets empty data, so the
	 * item's own info is shown.
	 */
	void report(TrackListener listener)
	{
		// errorCode stays 0 on success; every error code is negative.
		if(errorCode != 0)
			listener.onError(station, errorCode);
		// Always called, after onError when there was one.
		listener.onTrack(track);
	}

	// The page is short; SHOUTcast v1 writes it in ISO-8859-1.
	private static String readPage(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("ISO-8859-1");
		}
		finally
		{
			in.close();
		}
	}

	// Null when the body is not a status line. The song title may itself hold commas.
	private static TrackData parse(String page)
	{
		// Tags are stripped, then the limit of 7 keeps commas in the title. Example:
		// "<body>3,1,10,100,5,128,A, B</body>" gives current 3, status 1, peak 10, max 100, unique
		// 5, bitrate 128, title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return null;
		try
		{
			return new TrackData(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch(NumberFormatException e)
		{
			// One non-numeric field makes the whole line invalid.
			return null;
		}
	}
}
