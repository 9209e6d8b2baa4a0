package com.renvafen.ufmubash;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under a filename to that file in the app's files and broadcasts
 * SAVED, or ERROR when nothing is registered under the name or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
		// The JSON is built in full before the file is opened, so a failed conversion leaves the
		// old file untouched.
		byte[] data = cache.toJson().toString().getBytes("UTF-8");
		// MODE_PRIVATE truncates the file and replaces its contents.
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(data);
		}
	}

	/**
	 * The cache service's notification channel is used for the foreground notification, which a
	 * service started with startForegroundService must show at once.
	 */
	static void enterForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 here, 3 in AudioCacheUpdater and 1 in AudioService keep these services'
		// notifications apart.
		enterForeground(this, 2);
		// The superclass queues the intent for onHandleIntent, and the service stops itself once
		// its queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		String action = "com.renvafen.ufmubash.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				// A failed write leaves action at ERROR.
				write(this, filename, cache);
				action = "com.renvafen.ufmubash.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException error) {
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
