package com.renvafen.ufmubash;

/**
 * Artist, album and year read from a track's metadata. A missing value is null.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	/**
	 * Any argument may be null, as extractMetadata returns for an absent key.
	 */
	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
