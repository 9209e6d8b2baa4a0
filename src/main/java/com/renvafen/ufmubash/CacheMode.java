package com.renvafen.ufmubash;

/**
 * Whether tracks are played as streams or downloaded into the audio cache first.
 */
public enum CacheMode
{
	/**
	 * STREAM is the default when the cache mode preference is unset.
	 */
	STREAM,
	DOWNLOAD
}
