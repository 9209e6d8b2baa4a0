package com.renvafen.ufmubash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a key downloaded at a path in a cache file that is not the current cache, and saves the
 * file. The registered cache of that name is updated when there is one; otherwise the file is read
 * (or a new cache begun when there is no file). The SAVED or ERROR broadcast carries the request's
 * extras, so the KEY, PATH and autoplay extras reach the service again.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground at every start, before the work is queued, as the saver does.
		AudioCacheSaver.enterForeground(this, 3);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renvafen.ufmubash.extra.KEY");
		String path = intent.getStringExtra("com.renvafen.ufmubash.extra.PATH");

		String action = "com.renvafen.ufmubash.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
				cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);

			// The path is set first, then the flag, then the status, so a status listener hears
			// DOWNLOADED only once the path and flag are in place. A different earlier path of
			// this key has its file deleted.
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cache);
			action = "com.renvafen.ufmubash.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | JSONException | IllegalArgumentException error) {
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, including the filename under its
		// AUDIO_CACHE_FILENAME key.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
