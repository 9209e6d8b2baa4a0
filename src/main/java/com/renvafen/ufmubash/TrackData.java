package com.renvafen.ufmubash;

/**
 * A live station's status as its SHOUTcast status page gives it: online flag, listener counts,
 * bitrate and the song now playing. empty() is the one instance that stands for "no data".
 */
final class TrackData
{
	/**
	 * empty() always returns this one instance.
	 */
	private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

	final int online;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	final String songTitle;

	/**
	 * Arguments follow this class's field order, not the page's, where current listeners come
	 * before status.
	 */
	TrackData(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String songTitle)
	{
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackData empty()
	{
		return EMPTY;
	}

	/**
	 * The song now playing, shown under the item's title; empty when the station names none.
	 */
	String getInfoText()
	{
		// Never null for instances built by the parser, which trims the last field.
		return songTitle;
	}
}
