package com.renvafen.ufmubash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it under the
 * filename and broadcasts LOADED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE extra is echoed,
 * so the service can tell an old cache that is to be merged from a cache that becomes current.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		// The whole file is read into one array sized by its length, cast to int.
		byte[] data = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// If the file is shorter than that length when read, readFully throws an EOFException,
			// which is reported as ERROR.
			in.readFully(data);
		}

		return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", false);

		String action;
		// A null or empty name, or no such file, gives FILE_NOT_FOUND rather than ERROR.
		if (filename == null || filename.length() <= 0 || !getFileStreamPath(filename).exists()) {
			action = "com.renvafen.ufmubash.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				// The cache is registered before LOADED is sent, so receivers find it under the
				// filename.
				AudioCacheService.registerCache(filename, read(this, filename));
				action = "com.renvafen.ufmubash.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException | JSONException | IllegalArgumentException error) {
				// IllegalArgumentException comes from a status name in the file that
				// CacheStatus.valueOf does not know.
				action = "com.renvafen.ufmubash.AudioCacheLoader.broadcast.ERROR";
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is echoed even when null, so receivers can match the reply to their
		// request.
		broadcastIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
