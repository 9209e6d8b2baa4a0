/*
 * Keeps the current audio cache map, which tracks each uri's cached file, status and progress, and
 * starts downloads into it through FileDownloader. Loading and saving cache files are handed to
 * AudioCacheLoader and AudioCacheSaver, and maps travel between components by filename through a
 * static registry. Results come back as local broadcasts. The four inner receivers registered in
 * onCreate handle them: they update the current map, the set of tracked uris and the active
 * download count, and rebroadcast AudioCache actions. The foreground notification starts with each
 * download and is removed when the count returns to zero, and changed state is saved at that
 * point.
 */
package com.renvafen.ufmubash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheContract {

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by each download that startDownload actually queues and lowered by the receivers when
	 * a tracked download finishes, is cancelled or fails. It is clamped at zero, and reaching zero
	 * triggers saveIfChanged and stopForeground, so every increment needs exactly one matching
	 * decrement.
	 */
	private int activeDownloads;
	// uris whose downloads this service is tracking
	private Set<String> downloadingUris;
	/**
	 * Name of the cache file behind currentCache. It is sent with every download so the receivers
	 * can tell whether a result belongs to the cache that is current now. It starts empty, so it
	 * matches no real filename until switchCache runs.
	 */
	String currentFilename;
	/**
	 * A load requested while that same file is still being saved; the saver receiver starts it
	 * after SAVED, CANCELLED or ERROR. An empty string means nothing is queued.
	 */
	private String queuedLoadFilename;
	/**
	 * All contract calls are delegated to this map; it is null only after onDestroy.
	 */
	AudioCacheMap currentCache;

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename of the save in flight, or empty. startSave refuses a second save of the same name,
	 * and the saver receiver accepts results only for this name.
	 */
	private String pendingSaveFilename;
	/**
	 * Filename of the regular load in flight, or empty; a repeated startLoad for it is ignored.
	 */
	private String pendingLoadFilename;
	/**
	 * Stamped by every status change and by each completed load or merge; compared with
	 * lastSaveTime by hasChangesSinceSave.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the save in flight; it becomes lastSaveTime only when that save is confirmed.
	 */
	private long pendingSaveTime;
	/**
	 * Static, so maps registered here outlive any single service instance. It is created lazily,
	 * as a concurrent map, on the first registration.
	 */
	private static Map<String, AudioCacheMap> registeredCaches;
	/**
	 * Called after the local broadcast for each status change when it is non-null.
	 */
	private AudioCacheStatusListener externalStatusListener;

	/**
	 * The map created here has no status callback yet; onCreate attaches it, since every status
	 * broadcast needs localBroadcastManager, which is set only in onCreate.
	 */
	public AudioCacheService() {
		super();
		currentFilename = "";
		// cacheFileDeleteCallback is declared further down but is already non-null here, because
		// instance field initializers run before the constructor body.
		currentCache = new AudioCacheMap(cacheFileDeleteCallback);
		queuedLoadFilename = "";
	}

	/**
	 * An empty or null name is ignored, and a null cache removes the entry. For example,
	 * registerCache("a", null) forgets the map stored under "a".
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name == null || name.length() <= 0)
			return;

		if (registeredCaches == null)
			registeredCaches = new ConcurrentHashMap<>();
		if (registeredCaches == null)
			return;

		if (cache != null)
			registeredCaches.put(name, cache);
		else
			registeredCaches.remove(name);
	}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String name) {
		if (name == null || name.length() <= 0 || registeredCaches == null)
			return null;

		return registeredCaches.get(name);
	}

	/**
	 * The name must be non-null. An empty name is never reported as not found. Otherwise this
	 * reads the boolean "notfound_" plus the name from the private "AudioCacheService"
	 * preferences.
	 */
	static boolean isNotFound(Context context, String name) {
		if (name.length() <= 0)
			return false;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

		return prefs != null && prefs.getBoolean("notfound_" + name, false);
	}

	/**
	 * The flag is only ever set in this class. apply() writes it asynchronously, but later reads
	 * through the same preferences object see it at once.
	 */
	private static void markNotFound(Context context, String name) {
		if (name == null || name.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + name, true);
		editor.apply();
	}

	/**
	 * Both values are wall-clock milliseconds, so any status change made after the start of the
	 * last confirmed save counts. Example: a change at 5000 and a save started at 4000 means a save
	 * is needed.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so each progress update changes the same builder. Its channel id
		// "audio_cache" is the channel created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The set is created lazily; the receivers set it back to null once it is empty, which is why
	 * isDownloading checks for null first.
	 */
	private void addDownloading(String uri) {
		if (downloadingUris == null)
			downloadingUris = new ArraySet<>();

		downloadingUris.add(uri);
	}

	final boolean isDownloading(String uri) {
		return downloadingUris != null
			&& uri != null
			&& downloadingUris.contains(uri);
	}

	/**
	 * Repeated requests for the filename that is already loading are ignored. pendingLoadFilename
	 * is cleared when the loader reports back and in onCreate and onDestroy. A file that is still
	 * being saved is loaded once the saver reports back.
	 */
	final void startLoad(String filename) {
		// The saving check comes first. For example, with pendingSaveFilename "a", startLoad("a")
		// only queues "a". After the saver reports back, pendingSaveFilename is "" and the queued
		// call starts the loader.
		if (filename != null && filename.length() > 0
			&& filename.equals(pendingSaveFilename))
			queuedLoadFilename = filename;
		else if (filename != null && filename.length() > 0
			&& !filename.equals(pendingLoadFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
			// Set before startService, so a second request made before the loader answers is
			// dropped.
			pendingLoadFilename = filename;
			startService(loadIntent);

			// A direct start of the queued name clears the queue, so the saver receiver will not
			// start the same load again.
			if (filename.equals(queuedLoadFilename))
				queuedLoadFilename = "";
		}
	}

	/**
	 * Reports per-uri file deletions made by the map itself as either a DELETED broadcast or an
	 * ERROR broadcast carrying a message.
	 */
	final private AudioCacheMap.AudioCacheMapCallback cacheFileDeleteCallback = new AudioCacheMap.AudioCacheMapCallback() {
		@Override
		public final void onFileDeleted(String uri, String path, boolean success) {
			if (success)
				AudioCacheService.this.broadcastDeleted(uri, path);
			else
				broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};

	final private AudioCacheStatusListener cacheStatusCallback = new AudioCacheStatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			// This timestamp is what makes saveIfChanged and ONLY_IF_CHANGED saves write the map
			// again.
			lastChangeTime = System.currentTimeMillis();

			// broadcast

			Intent intent = new Intent();
			intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent by its enum constant name.
			intent.putExtra("com.renvafen.ufmubash.extra.STATUS", status.name());
			intent.putExtra("com.renvafen.ufmubash.extra.FILE", uri);

			localBroadcastManager.sendBroadcast(intent);

			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(uri, status);
		}
	};

	// interface

	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		// When currentCache is null, which happens only after onDestroy, these delegates do
		// nothing or return neutral values: CacheItem.empty(), false or "".
		if (currentCache != null)
			currentCache.setStatus(uri, status);
	}

	public final void setProgress(String uri, int progress) {
		if (currentCache != null)
			currentCache.setProgress(uri, progress);
	}

	public final void setDownloaded(String uri, boolean downloaded) {
		if (currentCache != null)
			currentCache.setDownloaded(uri, downloaded);
	}

	public final CacheItem getItem(String uri) {
		if (currentCache != null)
			return currentCache.getItem(uri);
		else
			return CacheItem.empty();
	}

	public final boolean isDownloaded(String uri) {
		if (currentCache != null)
			return currentCache.isDownloaded(uri);
		else
			return false;
	}

	public final boolean isInCache(String uri) {
		if (currentCache != null)
			return currentCache.isInCache(uri);
		else
			return false;
	}

	public final String getPath(String uri) {
		if (currentCache != null)
			return currentCache.getPath(uri);
		else
			return "";
	}

	public final boolean requestDownload(String uri) {
		// Plain request with no overwrite and no autoplay.
		return startDownload(uri, false, false, null);
	}

	/**
	 * An uri that is already being tracked returns true without starting a second download. The
	 * foreground notification is started before a download is queued, so the service is in the
	 * foreground while files are downloading; a request that downloads nothing leaves it as it was.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// This comes before the null checks; isDownloading itself returns false for a null uri.
		if (isDownloading(uri))
			return true;

		if (currentCache == null || uri == null || uri.length() <= 0)
			return false;

		String cachePath;

		// An entry whose file still exists is reported as READY with ALREADY_IN_CACHE. It touches
		// neither the counter nor the notification. An entry whose file is gone falls through to a
		// fresh download.
		if (!overwrite &&
				currentCache.isInCache(uri)) {
			cachePath = currentCache.getPath(uri);
			if (new File(cachePath).exists()) {
				currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", uri);
				intent.putExtra("com.renvafen.ufmubash.extra.TO_PATH", cachePath);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		// An offline request fails before anything is counted or put in the foreground.
		if (!ConnectivityChecker.isConnected())
			return false;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Counted before the service goes to the foreground. Each tracked uri must later be
		// lowered once by a receiver, or the notification stays.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

		// The result of mkdirs is not checked; an existing directory is fine.
		File cacheDirectory = new File(currentCache.getDirectory());
		cacheDirectory.mkdirs();

		// Choose a new cache path for the uri and record it in the cache.

		cachePath = currentCache.getNewPath(uri);

		currentCache.setPath(uri, cachePath);

		Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", uri);
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.TO_PATH", currentCache.getPath(uri));
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.ACCEPT_HEADER", "audio/*");
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache that was current when it started, so its result can
		// still be routed correctly after a cache switch.
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.AUDIO_CACHE_FILENAME", currentFilename);
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.AUTOPLAY_INTENT", autoplayIntent);
		fileDownloadIntent.putExtra("com.renvafen.ufmubash.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		fileDownloadIntent.putStringArrayListExtra("com.renvafen.ufmubash.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);

		this.startService(fileDownloadIntent);

		// Tracked only after the downloader service has been started; repeated requests for this
		// uri then return early at the top.
		addDownloading(uri);

		return true;
	}

	final void saveCache(String filename) {
		startSave(filename, currentCache);
	}

	private void startSave(String filename, AudioCacheMap cache) {
		// The same name is not saved twice at once. A different name replaces pendingSaveFilename,
		// so only the latest save's result is matched. The map is registered under the filename so
		// getCache can find it by that name.
		if (filename != null && filename.length() > 0
			&& cache != null
			&& !filename.equals(pendingSaveFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, cache);
			saveIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
			pendingSaveFilename = filename;
			// Marks the state being saved: changes stamped after this moment still count as
			// unsaved once the save is confirmed.
			pendingSaveTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	final void switchCache(String filename, boolean mergeWithCurrent) {
		// When no map is registered under the name, a fresh empty map is registered, made current
		// and filled by a load. In that case mergeWithCurrent has no effect here. When a map
		// exists, it gets the callbacks and, if asked, the current map's entries.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(cacheFileDeleteCallback);
			currentCache.statusCallback = cacheStatusCallback;
			AudioCacheService.registerCache(filename, currentCache);
			// When the loader reports LOADED for this name, the receiver calls switchCache again
			// and then finds the registered map.
			startLoad(filename);
		} else {
			// Without these callbacks, status changes and file deletions in this map would reach
			// no broadcast.
			cache.deleteCallback = cacheFileDeleteCallback;
			cache.statusCallback = cacheStatusCallback;

			if (mergeWithCurrent
				&& currentCache != null
				&& cache != currentCache)
				cache.mergeFrom(currentCache);

			currentCache = cache;
		}

		// Set in both branches, so downloads started after this are tagged with the new name.
		currentFilename = filename;
	}

	/**
	 * Makes the named cache the current one, unless it already is. Entries of the cache that was
	 * current are merged into it.
	 */
	final void changeCache(String filename) {
		// An empty name or the name already current does nothing.
		if (filename != null && filename.length() > 0
			&& !filename.equals(currentFilename))
			switchCache(filename, true);
	}

	/**
	 * Loads an old cache file to be merged into the current cache and deleted. A file that was
	 * marked not found is not tried again.
	 */
	final void mergeAndDelete(String filename) {
		// No pending load is recorded, so this runs beside regular loads; the loader receiver
		// tells the two apart by the MERGE_AND_DELETE extra.
		if (filename == null || isNotFound(this, filename))
			return;

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
		loadIntent.putExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", true);
		startService(loadIntent);
	}

	public final boolean deleteDownload(final String uri) {
		// Returns false when offline or when the uri has no entry. Otherwise it returns true, even
		// when the path is empty and nothing changes.
		if (currentCache == null || uri == null || uri.length() <= 0
			|| !ConnectivityChecker.isConnected()
			|| !currentCache.isInCache(uri))
			return false;

		final String path = currentCache.getPath(uri);
		// The result is recorded in this cache, even once the service has let go of it.
		final AudioCacheMap cache = currentCache;
		// An empty recorded path leaves the entry untouched.
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// Deletion runs asynchronously. Its result updates the captured map and sends
				// DELETED or an ERROR broadcast with a message.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onResult(boolean result) {
						if (result) {
							cache.setDownloaded(uri, false);
							cache.setStatus(uri, CacheItem.CacheStatus.READY);
							broadcastDeleted(uri, path);
						} else
							broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
					}
				});
				task.execute(path);
				return true;
			} else {
				// A file that is already gone is cleared at once, and no DELETED broadcast is
				// sent.
				currentCache.setDownloaded(uri, false);
				currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
			}
		}

		return true;
	}

	/**
	 * The downloader stops the running download of this uri. The CANCELLED broadcast of that
	 * download, which carries its cache filename, sets the status in the FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		// The uri is not checked against the tracked set; counter and tracking updates come from
		// the receivers.
		Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, this, FileDownloader.class);
		cancelIntent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		cancelIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
		startService(cancelIntent);
	}

	// broadcast messages

	final void broadcastError() {
		// FILE is empty, so listeners cannot tie this error to a file or uri.
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass either a cache filename or a uri; either one goes into FILE.
	 */
	final void broadcastErrorWithMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.renvafen.ufmubash.extra.FILE", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", uri);
		intent.putExtra("com.renvafen.ufmubash.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", uri);
		intent.putExtra("com.renvafen.ufmubash.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	// Service interface and some lifecycle handling.

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind for later binds.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Save the broadcast manager.

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Service notification channel.

		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. There, IMPORTANCE_LOW keeps the download
		// notification silent, and creating the channel again on a later onCreate is accepted by
		// the platform.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Initialize the current cache.

		if (currentCache == null
			|| currentCache == AudioCacheMap.EMPTY) {
			// Also replaces the shared EMPTY map, so callbacks are never attached to that
			// sentinel.
			currentCache = new AudioCacheMap(cacheFileDeleteCallback);
		}

		// Status changes start producing broadcasts only from this point.
		currentCache.statusCallback = cacheStatusCallback;

		// Register broadcast receivers.

		if (fileDownloaderReceiver == null) {
			// Downloader results for every download, whichever cache it belongs to.
			IntentFilter filter = new IntentFilter("com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renvafen.ufmubash.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renvafen.ufmubash.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renvafen.ufmubash.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.renvafen.ufmubash.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.renvafen.ufmubash.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.renvafen.ufmubash.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Registering the receiver resets the pending save, so a save left over from a
				// previous instance does not block a new one.
				pendingSaveFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.renvafen.ufmubash.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.renvafen.ufmubash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.renvafen.ufmubash.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.renvafen.ufmubash.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Same reset for the pending load.
				pendingLoadFilename = "";
			}
		}

		if (updaterReceiver == null) {
			// Results from AudioCacheUpdater, which stores downloads for caches that are not
			// current.
			IntentFilter updaterFilter = new IntentFilter("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so results arriving later, including those of the save
		// started below, are not handled by this instance.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing this before saveIfChanged lets startSave go ahead even when a save of the
			// same name was still pending.
			pendingSaveFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Needs currentCache and currentFilename, so it must run before the map is released. The
		// map also stays in the static registry under its filename.
		saveIfChanged();

		if (currentCache != null) {
			// A registered map outlives this service, so its callbacks are detached to stop it
			// calling back into a destroyed instance.
			currentCache.statusCallback = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
		// when no filename is given, and DOWNLOAD and DELETE read the uri from FROM_URI.
		String action = intent.getAction();

		if (action.equals("com.renvafen.ufmubash.AudioCache.action.START")) {
			/* do nothing */
		} else if (action.equals("com.renvafen.ufmubash.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.renvafen.ufmubash.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
			// status change is newer than the last confirmed save.
			if (!onlyIfChanged || hasChangesSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.renvafen.ufmubash.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// A name that is still empty after the fallback is ignored by startLoad.
			startLoad(filename);
		} else if (action.equals("com.renvafen.ufmubash.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.renvafen.ufmubash.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.renvafen.ufmubash.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.ufmubash.extra.AUTOPLAY_INTENT");

			// The boolean result is dropped; a refused request simply starts nothing.
			startDownload(
					uri,
					overwrite,
					autoplay,
					autoplayIntent
			);
		} else if (action.equals("com.renvafen.ufmubash.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");

			deleteDownload(uri);
		}
		/* do not restart */
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	private void saveIfChanged() {
		// Saves under the current filename; startSave ignores an empty name.
		if (hasChangesSinceSave()) {
			startSave(currentFilename, currentCache);
		}
	}

	// receivers

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED has two paths. A merge-and-delete load folds another cache file into the
			// current one; a regular load completes a switch to the current filename. Other names
			// only clear a matching pending load.
			if ("com.renvafen.ufmubash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one and
						// delete its file.

						boolean remove = false;
						// Example: with currentFilename "new", mergeAndDelete("old") loads map M.
						// M gets the current map's entries, becomes current and is registered as
						// "new". The "old" file is then deleted, flagged as not found and
						// unregistered.
						if (filename != null && filename.length() > 0) {
							// The current file is never merged into itself and deleted.
							if (!filename.equals(currentFilename)) {
								AudioCacheMap cache = AudioCacheService.getCache(filename);

								if (cache != null) {
									if (cache != null) {
										cache.deleteCallback = cacheFileDeleteCallback;
										cache.statusCallback = cacheStatusCallback;

										if (cache != currentCache
											&& currentCache != null)
											cache.mergeFrom(currentCache);

										currentCache = cache;
										AudioCacheService.registerCache(currentFilename, currentCache);
									}

									// The old cache file lives in the app's private files
									// directory.
									File oldFile = getFileStreamPath(filename);
									String oldPath = oldFile.getAbsolutePath();
									if (oldFile.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
											@Override
											public final void onResult(boolean result) {
												// the result is ignored
											}
										});
										// Deletion runs in the background and its result is not
										// used.
										task.execute(oldPath);
									}

									// Flagged even when the file was already gone, so
									// mergeAndDelete never loads this name again.
									markNotFound(AudioCacheService.this, filename);

									AudioCacheService.registerCache(filename, null);

									remove = true;
								}
							}
						}

						// The stamp makes the next saveIfChanged write the merged map under
						// currentFilename.
						if (remove) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Finds the map registered under the current name. If it is a different
						// object, it takes over the current map's entries and becomes current.
						switchCache(filename, true);

						if (filename.equals(queuedLoadFilename))
							queuedLoadFilename = "";

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// Cleared here because this load just completed. The check below also
						// clears a pending load whose name is not current, whose result is
						// otherwise ignored.
						pendingLoadFilename = "";
					}

					if (filename.equals(pendingLoadFilename))
						pendingLoadFilename = "";
				}
			} else if ("com.renvafen.ufmubash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				// Only the load this service is waiting for is reported; stale results are
				// ignored.
				if (filename != null && filename.equals(pendingLoadFilename)) {
					broadcastCancelled(filename);
					pendingLoadFilename = "";
				}
			} else if ("com.renvafen.ufmubash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				if (intent.getBooleanExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", false)) {
					// A missing merge source is flagged so it is not tried again, and no error is
					// shown.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFilename)) {
						broadcastError();
						pendingLoadFilename = "";
					}
				}
			} else if ("com.renvafen.ufmubash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				// Errors from merge-and-delete loads are silent; only the awaited regular load
				// reports one.
				if (!intent.getBooleanExtra("com.renvafen.ufmubash.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(pendingLoadFilename)) {
						broadcastError();

						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvafen.ufmubash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");
				// Results for any other name, such as a save replaced by a later startSave, are
				// ignored.
				if (filename != null
					&& filename.equals(pendingSaveFilename)) {
					// The save holds what was there when it started, not when it was confirmed.
					lastSaveTime = pendingSaveTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.renvafen.ufmubash.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					// Cleared before startLoad; otherwise the queued name, which equals the saved
					// one, would only be queued again.
					pendingSaveFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.renvafen.ufmubash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cancellation releases the queued load too. lastSaveTime is kept, so the changes
				// still count as unsaved.
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastCancelled(filename);
					pendingSaveFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.renvafen.ufmubash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Same as a cancellation, except that a generic ERROR is broadcast.
				String filename = intent.getStringExtra("com.renvafen.ufmubash.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastError();
					pendingSaveFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// The updater returns the uri under KEY and the stored file path under PATH.
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;

				String path = intent.getStringExtra("com.renvafen.ufmubash.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.renvafen.ufmubash.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.ufmubash.extra.AUTOPLAY_INTENT");
				// Autoplay for downloads whose cache was not current is fired here, after the
				// updater has stored the result. A cancelled PendingIntent is ignored.
				if (autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException error) {
					}
				}

				// A tracked uri is released and counted down once. An untracked one was already
				// counted down by the downloader receiver and is only rebroadcast.
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					broadcastDownloaded(uri, path);

					// Example: with one active download, the count goes from 1 to 0, so changed
					// state is saved and the notification is removed.
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(uri, path);
				}
			} else if ("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;

				// Untracked uris were already counted down; nothing is done for them.
				if (!isDownloading(uri))
					return;

				if (downloadingUris != null) {
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}

				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.renvafen.ufmubash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;

				// No error broadcast is sent here; the downloader receiver already reported the
				// failure.
				if (!isDownloading(uri))
					return;

				if (downloadingUris != null) {
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty())
						downloadingUris = null;
				}

				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The cache that was current when the download started; when it equals
			// currentFilename, the result is applied to currentCache.
			String downloadCacheFilename = intent.getStringExtra("com.renvafen.ufmubash.extra.AUDIO_CACHE_FILENAME");
			boolean downloadCacheIsCurrent = downloadCacheFilename != null
				&& downloadCacheFilename.equals(currentFilename);

			if ("com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
				// Results for another cache are still applied when the current map already has
				// this uri as downloaded.
				if (uri == null || uri.length() <= 0
					|| (!downloadCacheIsCurrent && !currentCache.isDownloaded(uri)))
					return;

				String path = intent.getStringExtra("com.renvafen.ufmubash.extra.TO_PATH");

				// update status in existing cache list

				currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

				// Re-adding a uri already in the set changes nothing, and no count is added here.
				addDownloading(uri);

				// broadcast

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", uri);
				downloadingIntent.putExtra("com.renvafen.ufmubash.extra.TO_PATH", path);

				localBroadcastManager.sendBroadcast(downloadingIntent);
			} else if ("com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;

				// Example: a download starts under cache "a" and the user switches to "b". If "b"
				// already marks the uri downloaded, the result is applied here, and the result is
				// also forwarded to the updater below.
				if (downloadCacheIsCurrent || currentCache.isDownloaded(uri)) {
					String path = intent.getStringExtra("com.renvafen.ufmubash.extra.TO_PATH");

					// update status in current cache

					currentCache.setDownloaded(uri, true);
					currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

					if (intent.getBooleanExtra("com.renvafen.ufmubash.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.ufmubash.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException error) {
							}
						}
					}

					// broadcast

					boolean alreadyDecremented = !downloadCacheIsCurrent
						&& !isDownloading(uri);

					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					broadcastDownloaded(uri, path);

					if (!alreadyDecremented
						&& --activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				// forward to a cache updater in case that cache is not currently loaded

				if (!downloadCacheIsCurrent) {
					// The updater gets all of the downloader's extras plus the cache filename, KEY
					// and PATH, so it can mark the entry in that cache's file. Its SAVED result
					// then releases the uri if it is still tracked.
					String path = intent.getStringExtra("com.renvafen.ufmubash.extra.TO_PATH");
					if (downloadCacheFilename != null && downloadCacheFilename.length() > 0
						&& uri != null && uri.length() > 0
						&& path != null && path.length() > 0) {
						Intent updaterIntent = new Intent(
								"com.renvafen.ufmubash.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.renvafen.ufmubash.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
						updaterIntent.putExtra("com.renvafen.ufmubash.extra.KEY", uri);
						updaterIntent.putExtra("com.renvafen.ufmubash.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.renvafen.ufmubash.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// update progress bar for the uri

				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
				if (uri == null || uri.length() <= 0
					|| (!downloadCacheIsCurrent && !currentCache.isDownloaded(uri)))
					return;

				// Example: TO_PATH "/data/cache/a1.mp3" shows "a1.mp3"; a path with no slash or
				// backslash is shown as it is.
				long progress = intent.getLongExtra("com.renvafen.ufmubash.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.renvafen.ufmubash.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.renvafen.ufmubash.extra.TO_PATH");
				String filename = "";
				if (path != null) {
					int i = -1;
					filename = path;
					if ((i = filename.lastIndexOf('/')) < 0)
						i = filename.lastIndexOf('\\');
					if (i >= 0)
						filename = filename.substring(i + 1);
				}
				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)total, (int)progress, false)
						.build();

				// Posting with the same id as startForeground updates the foreground notification
				// in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.renvafen.ufmubash.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
				// The status is set before the tracking check, so an untracked result for the
				// current cache still marks CANCELLED.
				if (uri == null || uri.length() <= 0
					|| (!downloadCacheIsCurrent && !currentCache.isDownloaded(uri)))
					return;

				// update status in existing cache list

				currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

				// broadcast

				if (downloadCacheIsCurrent || isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.renvafen.ufmubash.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.renvafen.ufmubash.extra.FROM_URI");
				if (uri == null || uri.length() <= 0
					|| (!downloadCacheIsCurrent && !currentCache.isDownloaded(uri)))
					return;

				currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

				// A downloader message goes out with the uri as FILE; without a message, the
				// generic ERROR with an empty FILE is sent.
				String message = intent.getStringExtra("com.renvafen.ufmubash.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.renvafen.ufmubash.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.renvafen.ufmubash.extra.ERROR_MESSAGE", message);
					errorIntent.putExtra("com.renvafen.ufmubash.extra.FILE", uri);
					localBroadcastManager.sendBroadcast(errorIntent);
				} else
					broadcastError();

				// Same release rule as for cancellations: count down when the cache is current or
				// the uri is still tracked.
				if (downloadCacheIsCurrent || isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
