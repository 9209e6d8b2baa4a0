package com.renvafen.ufmubash;

/**
 * One entry of an audio cache: where the downloaded file of an uri is kept, and its status.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	// absolute path of the cached file, "" when there is none
	public String filename = "";
	/**
	 * A new item starts as NONE, with no file and not pinned.
	 */
	public CacheStatus status = CacheStatus.NONE;
	public boolean isPinned;
	public boolean downloaded;
	// saved playback position in milliseconds
	public int progress;

	/**
	 * Returns a new item on each call, so callers may change it without affecting others.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
