package com.renvafen.ufmubash;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers to its bound clients. They act on the current
 * cache.
 */
public interface AudioCacheContract {
	void setStatus(String uri, CacheItem.CacheStatus status);

	void setProgress(String uri, int progress);

	void setDownloaded(String uri, boolean downloaded);

	/**
	 * In AudioCacheMap an unknown uri gives an empty item rather than null, and nothing is added.
	 */
	CacheItem getItem(String uri);

	boolean isDownloaded(String uri);

	boolean isInCache(String uri);

	/**
	 * In AudioCacheMap this is "" for an unknown uri that is not itself an absolute path.
	 */
	String getPath(String uri);

	boolean requestDownload(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteDownload(String uri);

	void cancelDownload(String uri);
}
