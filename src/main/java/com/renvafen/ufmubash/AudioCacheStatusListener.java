package com.renvafen.ufmubash;

/**
 * Told about every status set on an entry of an audio cache.
 */
public interface AudioCacheStatusListener {
	/**
	 * Called after the map's lock is released, so the listener may call back into the map.
	 */
	void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
