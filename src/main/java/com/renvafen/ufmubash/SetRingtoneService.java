package com.renvafen.ufmubash;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * public folder for that kind of sound, registered with the media store as that kind, and set with
 * RingtoneManager. RINGTONE_SET is broadcast when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.renvafen.ufmubash.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = PREFIX + "ERROR";
		try
		{
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// An intent without a type sets the ringtone.
			int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// A missing item throws NullPointerException here, which is caught below as a
			// RuntimeException.
			Uri uri = saveTrack(item, folder, ringtoneType);
			if(uri != null)
			{
				// Without the WRITE_SETTINGS grant this throws SecurityException, which ends in
				// ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
				action = PREFIX + "RINGTONE_SET";
			}
		}
		catch(IOException | RuntimeException e)
		{
			// A missing track, a failed download, a full card or a revoked settings grant all
			// end here.
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent(action);
		// Receivers' intent filters must list CATEGORY_DEFAULT, as every category of a broadcast
		// must be in the filter.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only receivers registered in this process get the local broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	// Each kind of sound has its own public folder. Only the three RingtoneManager types are accepted.
	private static String getDirectoryType(int ringtoneType)
	{
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			// An unknown type throws, and the caller then broadcasts ERROR.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Copies the track, under its own file name, into the public folder for its kind of sound and
	 * registers the copy with the media store as that kind. Returns the media store entry, or null
	 * when the media store does not take it. A partly written copy is removed.
	 */
	private Uri saveTrack(AudioItem item, String folder, int ringtoneType) throws IOException
	{
		String directoryType = getDirectoryType(ringtoneType);
		// Example: a url ending in "/ep1.mp3" gives the name "ep1.mp3".
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The type is guessed from the name's extension and is null when the extension is not
		// known.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Exactly one of the three flags is true, matching the chosen type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Android 10 the media store makes the file in the public folder, and the track is
			// written through it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
			// A null entry is returned as is, and the caller then broadcasts ERROR.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(uri != null)
			{
				try(OutputStream out = resolver.openOutputStream(uri))
				{
					copyTrack(item, folder, out);
				}
				catch(IOException e)
				{
					// Removes the entry, so a failed copy leaves no empty sound in the media
					// store.
					resolver.delete(uri, null, null);
					throw e;
				}
			}
			return uri;
		}
		else
		{
			// Before that the file is written directly and registered by its path.
			File dir = Environment.getExternalStoragePublicDirectory(directoryType);
			if(!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Unable to create " + dir);
			// A file of the same name in the folder is overwritten.
			File file = new File(dir, name);
			try(OutputStream out = new FileOutputStream(file))
			{
				copyTrack(item, folder, out);
			}
			catch(IOException e)
			{
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// The file is measured after the stream is closed, so this is the full copied length.
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException
	{
		try(InputStream in = openTrack(item, folder))
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		String url = item.url;
		if(item.isAsset())
		{
			// Asset tracks live under the playlist's folder when one is set.
			if(folder != null && !"".equals(folder))
				url = folder + "/" + url;
			return getAssets().open(url);
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// Connecting and each read wait at most 30 seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			int responseCode = connection.getResponseCode();
			// Only 200 is accepted; other 2xx answers fail too.
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				// On success the connection ends when the caller closes the returned stream.
				connection.disconnect();
				throw new IOException("HTTP " + responseCode + " for " + url);
			}
			return connection.getInputStream();
		}
		// Otherwise a local file, given as a path or a file: URI.
		return new FileInputStream("file".equalsIgnoreCase(scheme)? uri.getPath() : url);
	}
}
