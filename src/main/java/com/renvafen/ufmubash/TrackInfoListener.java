package com.renvafen.ufmubash;

/**
 * Receives the metadata of an asset or file track, on the main thread. The info is null when
 * it could not be read.
 */
interface TrackInfoListener
{
	/**
	 * Handle a null trackInfo, which means the metadata could not be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
