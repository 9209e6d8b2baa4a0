package com.renvafen.ufmubash;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by uri. The service, the screen's cache update task and
 * the loader, saver and updater reach it from different threads, so every access is synchronized.
 * Setting a status, progress, path or downloaded flag on an unknown uri adds an entry for it.
 */
public class AudioCacheMap {
	public interface AudioCacheMapCallback {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * EMPTY is one shared instance whose setters still add entries, so a write to it is seen by
	 * every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new HashMap<>();
	AudioCacheStatusListener statusCallback;
	AudioCacheMapCallback deleteCallback;

	public AudioCacheMap(AudioCacheMapCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Callers must hold this map's lock.
	 */
	private CacheItem obtainItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}

		return item;
	}

	/**
	 * The status callback is told after the lock is released, since it broadcasts.
	 */
	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		synchronized (this) {
			obtainItem(uri).status = status;
		}

		// The callback is copied to a local, so a concurrent change cannot null it between the
		// check and the call.
		AudioCacheStatusListener callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(uri, status);
	}

	public final synchronized void setProgress(String uri, int progress) {
		obtainItem(uri).progress = progress;
	}

	public final synchronized void setDownloaded(String uri, boolean downloaded) {
		obtainItem(uri).downloaded = downloaded;
	}

	public final synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public final synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/**
	 * An uri is in the cache once a file path is recorded for it, whether or not the file has
	 * been downloaded yet.
	 */
	public final synchronized boolean isInCache(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.filename.length() > 0;
	}

	/**
	 * For an uri in the cache this is the path of its file. A name that is no key is taken as the
	 * path of a cached file already when it is absolute (CacheItem.filename is), otherwise the
	 * result is "".
	 */
	public final synchronized String getPath(String name) {
		CacheItem item = items.get(name);
		if (item != null)
			return item.filename;

		// A null name gives "".
		return name != null && new File(name).isAbsolute() ? name : "";
	}

	/**
	 * Downloads go to the app's external music folder, or to its files folder when there is no
	 * external storage.
	 */
	public final String getDirectory() {
		// The application context is taken from the running process rather than passed in.
		Context context = ActivityThread.currentApplication();
		File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// getExternalFilesDir gives null when external storage is not available.
		if (directory == null)
			directory = context.getFilesDir();

		return directory.getAbsolutePath();
	}

	/**
	 * The file name comes from the uri. A number is added while a file of that name exists or the
	 * path is recorded for another uri. Example: "track3.wav", then "track3-1.wav".
	 */
	public final synchronized String getNewPath(String uri) {
		String name = URLUtil.guessFileName(uri, null, null);
		String base = name;
		String extension = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 rather than >= 0, so a name starting with a dot, such as ".mp3", stays whole as
		// the base with no extension.
		if (dot > 0) {
			base = name.substring(0, dot);
			extension = name.substring(dot);
		}

		File directory = new File(getDirectory());
		File file = new File(directory, name);
		// A path recorded for this same uri does not count as taken. An existing file on disk
		// always does.
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), uri); i++)
			file = new File(directory, base + "-" + i + extension);

		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path, String uri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filename))
				return true;
		}

		return false;
	}

	/**
	 * When a different path replaces one whose file still exists, that file is deleted on a
	 * background task and the delete callback gets the result.
	 */
	public final void setPath(final String uri, String path) {
		final String oldPath;
		synchronized (this) {
			CacheItem item = obtainItem(uri);
			// The old path is read and replaced in one locked step. The delete below runs outside
			// the lock.
			oldPath = item.filename;
			item.filename = path;
		}

		// Only a file at a replaced, different path is deleted. Setting the same path again keeps
		// the file, and an old path of "" deletes nothing.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public final void onResult(boolean result) {
					// The callback is read when the delete finishes, so one set after setPath is
					// still told.
					AudioCacheMapCallback callback = deleteCallback;
					if (callback != null)
						callback.onFileDeleted(uri, oldPath, result);
				}
			});
			task.execute(oldPath);
		}
	}

	/**
	 * The other cache's entries are the newer ones, so they replace entries for the same uri here.
	 */
	public final void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// The other map is copied under its own lock, which is released before this lock is taken.
		// The two locks are never held together, so merges in opposite directions cannot deadlock.
		synchronized (other) {
			otherItems = new HashMap<>(other.items);
		}

		synchronized (this) {
			// Only references are copied. The same CacheItem objects are now held by both maps, so
			// a change to one item shows in both.
			items.putAll(otherItems);
		}
	}

	// file format: one JSON object, keyed by uri

	final synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject itemJson = new JSONObject();
			itemJson.put("filename", item.filename);
			// The status is stored by enum name. Renaming a CacheStatus constant makes files that
			// hold the old name fail to load.
			itemJson.put("status", item.status.name());
			itemJson.put("pinned", item.isPinned);
			itemJson.put("downloaded", item.downloaded);
			itemJson.put("progress", item.progress);
			json.put(entry.getKey(), itemJson);
		}

		return json;
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		// A loaded map starts with no delete callback and no status callback.
		AudioCacheMap cache = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String uri = keys.next();
			// Every field is required. A missing one throws JSONException, and the whole file
			// fails to load.
			JSONObject itemJson = json.getJSONObject(uri);
			CacheItem item = CacheItem.empty();
			item.filename = itemJson.getString("filename");
			item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
			item.isPinned = itemJson.getBoolean("pinned");
			item.downloaded = itemJson.getBoolean("downloaded");
			item.progress = itemJson.getInt("progress");
			cache.items.put(uri, item);
		}

		return cache;
	}
}
