package com.renvafen.ufmubash;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The screen keeps it in its saved state and hands it to
 * SetRingtoneService, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from, as named (lower case) in the track types array.
	 */
	public enum TrackType
	{
		ASSET, FILE, STREAM;

		// A live stream has no end and no file behind it.
		public boolean isStream()
		{
			return this == STREAM;
		}
	}

	public String url;
	public String title;
	public String description;
	// Artist, album and year may be null or empty.
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String url, String title, String description, TrackType trackType)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them.
	 */
	protected AudioItem(Parcel in)
	{
		url = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		trackType = TrackType.valueOf(in.readString());
	}

	/**
	 * The url is a path inside the app's assets, below the playlist's folder when one is set.
	 */
	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	/**
	 * File tracks, an http(s) URL or a local file, can be downloaded into the audio cache.
	 */
	public boolean isCacheable()
	{
		return trackType == TrackType.FILE;
	}

	// Share text appends the URL for live streams, the only way to tune in again.
	public boolean showUrl()
	{
		return trackType == TrackType.STREAM;
	}

	public static AudioItem empty()
	{
		// An empty item is a FILE track with empty strings, not nulls.
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/**
	 * Two nulls are the same item; one null is not.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		if(a == null || b == null)
			return a == b;
		return a.equals(b);
	}

	/**
	 * The URL without surrounding blanks, fragment and trailing slashes, so that
	 * "http://host:8000/" and "http://host:8000" compare alike. Null gives "".
	 */
	public static String canonicalUrl(String url)
	{
		if(url == null)
			return "";
		String canonical = url.trim();
		int hash = canonical.indexOf('#');
		if(hash != -1)
			canonical = canonical.substring(0, hash);
		while(canonical.endsWith("/"))
			canonical = canonical.substring(0, canonical.length() - 1);
		return canonical;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		// Artist, album and year are left out, so items that differ only in those are equal.
		// hashCode uses the same four fields.
		return Objects.equals(url, other.url) && Objects.equals(title, other.title) &&
				Objects.equals(description, other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(url, title, description, trackType);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// trackType must be set; a null here throws NullPointerException.
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
