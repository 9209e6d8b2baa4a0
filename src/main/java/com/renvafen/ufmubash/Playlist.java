package com.renvafen.ufmubash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen, the selected track, and the order they play in. The id says which
 * screen's list it is: two playlists with the same id are the same list, even when their tracks
 * differ.
 */
public class Playlist
{
	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// MANUAL is a skip asked for by the user; TRACK_ENDED comes from the player at a track's end.
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum ExpandTrigger { AUTOMATIC }

	/**
	 * One Random is shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();

	public String id;
	public String name;
	// Asset tracks live below this folder of the assets when it is set.
	public String folder;
	public String baseUrl;
	public String album;
	public String artist;
	public String year;
	public ArrayList<AudioItem> items = new ArrayList<>();
	// Track indexes in shuffled play order, used when playbackOrder is SHUFFLE.
	public ArrayList<Integer> shuffleOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;
	// -1 while no track is selected.
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * Rebuilds the playlist a loader read from its file.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		// The lists are assigned, not copied, so this playlist shares items and shuffleOrder with
		// the loaded one.
		Playlist saved = loader.playlist;
		id = saved.id;
		name = saved.name;
		folder = saved.folder;
		baseUrl = saved.baseUrl;
		album = saved.album;
		artist = saved.artist;
		year = saved.year;
		items = saved.items;
		shuffleOrder = saved.shuffleOrder;
		repeatMode = saved.repeatMode;
		playbackOrder = saved.playbackOrder;
		currentIndex = saved.currentIndex;
	}

	/**
	 * Whether the screen's saved playlist file, named after its class (Audio469883_playlist.json),
	 * exists in the app's files.
	 */
	public static boolean isSaved(Context context)
	{
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/**
	 * Equality reads the ids and items as they are at the time, so nothing needs preparing.
	 */
	public static void prepareComparison()
	{
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// The index is not checked. An index outside the list makes getCurrentItem return null,
		// and previous or advance then start from no selection.
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	// Null for an index outside the list.
	public AudioItem getItem(int index)
	{
		return isValidIndex(index)? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	// A track can be played when it is in the list and has somewhere to play from.
	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		// An empty url counts as nothing to play from.
		return item != null && item.url != null && item.url.length() > 0;
	}

	/**
	 * The item's url, which is also its key in the audio cache. Null for an index outside the list.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null)? item.url : null;
	}

	public int size()
	{
		return (items != null)? items.size() : 0;
	}

	/**
	 * The same list, such as the one the service holds for this screen: the ids are equal.
	 */
	public boolean matches(Playlist other)
	{
		// A null id matches nothing, not even a playlist with a null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves the current index back one in play order. Before the first track it wraps to the last
	 * one only when repeating; otherwise it stays and returns false.
	 */
	public boolean previous()
	{
		int count = size();
		if(count == 0)
			return false;
		// With no track selected, orderPosition gives -1, so position is -2. That returns false
		// with repeat off and selects the last track otherwise.
		int position = orderPosition(currentIndex) - 1;
		if(position < 0)
		{
			if(repeatMode == RepeatMode.OFF)
				return false;
			// This is the last track in play order, which under SHUFFLE is the last entry of
			// shuffleOrder.
			position = count - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves the current index on. At a track's end, repeat one keeps the same track. Past the last
	 * track it wraps to the first when repeating or when skipped by hand; otherwise it stays and
	 * returns false, as there is nothing more to play.
	 */
	public boolean advance(AdvanceReason reason)
	{
		int count = size();
		if(count == 0)
			return false;
		// Only the player's track end repeats one track; a MANUAL skip under ONE_TRACK still moves
		// on.
		if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// With no track selected, position is 0, the first track in play order.
		int position = orderPosition(currentIndex) + 1;
		if(position >= count)
		{
			// Example: with 3 tracks, repeat off and index 2, TRACK_ENDED returns false and keeps
			// index 2, while MANUAL selects index 0.
			if(repeatMode == RepeatMode.OFF && reason != AdvanceReason.MANUAL)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Makes a new shuffle order. The current track leads it, so every other track follows it once.
	 */
	public void shuffle()
	{
		ArrayList<Integer> order = new ArrayList<>();
		for(int i = 0, count = size(); i < count; i++)
			order.add(i);
		Collections.shuffle(order, random);
		if(isValidIndex(currentIndex))
		{
			// Integer.valueOf makes this remove(Object), removing the value rather than the
			// element at that position. Example: [2, 0, 1] with current 1 becomes [1, 2, 0].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	// Under SHUFFLE a missing shuffle order, or one made for other tracks, is made anew.
	private boolean shuffled()
	{
		if(playbackOrder != PlaybackOrder.SHUFFLE)
			return false;
		// Only a size mismatch is detected. An order of the same size is kept.
		if(shuffleOrder == null || shuffleOrder.size() != size())
			shuffle();
		return true;
	}

	// Where a track index stands in play order, -1 for none.
	private int orderPosition(int index)
	{
		if(!isValidIndex(index))
			return -1;
		// shuffled() may make a new shuffle order as a side effect, so call it before reading
		// shuffleOrder.
		return shuffled()? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position)
	{
		return shuffled()? shuffleOrder.get(position) : position;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals compares, so equal playlists hash alike.
		return Objects.hash(id, items);
	}

	/**
	 * Equal playlists have the same id and the same tracks in the same order.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(!(o instanceof Playlist))
			return false;
		Playlist other = (Playlist)o;
		// Unlike matches, this also compares the tracks.
		return Objects.equals(id, other.id) && Objects.equals(items, other.items);
	}

	/**
	 * Reads and writes a playlist file. The file is JSON text and carries the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel set from another thread is seen by a running load.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// When the file was saved, in milliseconds since the epoch.
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the app's file. Throws FileNotFoundException when it is absent, and IOException when
		 * it cannot be read or is not a playlist. A cancel stops the reading.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// Returns without reading, and the state stays CANCELLED.
			if(isCancelled())
				return;
			state = LoadState.RUNNING;
			try
			{
				String text;
				InputStream in = context.openFileInput(filename);
				try
				{
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				finally
				{
					in.close();
				}
				JSONObject json = new JSONObject(text);
				Playlist saved = new Playlist();
				saved.id = json.optString("id", null);
				saved.name = json.optString("name", null);
				saved.folder = json.optString("folder", null);
				saved.baseUrl = json.optString("baseUrl", null);
				saved.album = json.optString("album", null);
				saved.artist = json.optString("artist", null);
				saved.year = json.optString("year", null);
				// An unknown mode name throws IllegalArgumentException, which is reported below as
				// not a playlist.
				saved.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				saved.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
				// items is required; when it is absent, getJSONArray throws JSONException.
				JSONArray items = json.getJSONArray("items");
				for(int i = 0, count = items.length(); i < count; i++)
				{
					if(isCancelled())
						return;
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
							entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					saved.items.add(item);
				}
				JSONArray order = json.optJSONArray("shuffleOrder");
				if(order != null)
				{
					saved.shuffleOrder = new ArrayList<>();
					for(int i = 0, count = order.length(); i < count; i++)
						saved.shuffleOrder.add(order.getInt(i));
				}
				// -1, no selection, when absent. The value is not checked against the item count.
				saved.currentIndex = json.optInt("currentIndex", -1);
				// 0 when the file carries no time.
				timestamp = json.optLong("timestamp", 0L);
				playlist = saved;
				// A cancel that arrives after the items keeps the state CANCELLED, though the
				// playlist is replaced.
				if(!isCancelled())
					state = LoadState.FINISHED;
			}
			catch(IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
			catch(JSONException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		/**
		 * Writes the playlist as JSON text, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			// The time is stamped before writing, so it is set even when writing fails.
			timestamp = System.currentTimeMillis();
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				// put with a null value leaves the key out, so absent fields read back as null
				// through the optString fallbacks.
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("baseUrl", playlist.baseUrl);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("year", playlist.year);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playbackOrder", playlist.playbackOrder.name());
				json.put("currentIndex", playlist.currentIndex);
				if(playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				JSONArray items = new JSONArray();
				for(AudioItem item : playlist.items)
				{
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					entry.put("trackType", item.trackType.name());
					items.put(entry);
				}
				json.put("items", items);
				// Only the JSON bytes are written, with no length prefix, as load reads the whole
				// file as text.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch(JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, track types), read
	 * by position.
	 */
	public static class PlaylistExpander
	{
		// ARRAYS: the tracks are taken from the arrays and wait to be built.
		public enum ExpandState { PENDING, RUNNING, ARRAYS, FINISHED, CANCELLED }

		public volatile ExpandState state = ExpandState.PENDING;
		// A relative file or stream URL is taken from baseUrl; album, artist and year are every
		// track's.
		public String baseUrl;
		public String album;
		public String artist;
		public String year;
		private String key;
		private String name;
		private PlaybackOrder playbackOrderSetting = PlaybackOrder.SEQUENTIAL;
		private RepeatMode repeatSetting = RepeatMode.OFF;
		private final ArrayList<String[]> tracks = new ArrayList<>();

		// The playlist is named after the screen until setClassName names it.
		public PlaylistExpander(Context context)
		{
			// The id stays null until setKey, and a null id matches no playlist.
			this(null, context.getClass().getName());
		}

		public PlaylistExpander(String key, String name)
		{
			this.key = key;
			this.name = name;
		}

		// The key becomes the playlist's id.
		public void setKey(String key)
		{
			this.key = key;
		}

		public void setExpandState(ExpandState state)
		{
			this.state = state;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			tracks.clear();
			return addTracks(files, titles, descriptions, trackTypes);
		}

		/**
		 * Row i of each array describes track i. Track types are "asset", "file" or "stream".
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Every array must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException. Longer arrays are cut to its length.
			for(int i = 0; i < files.length; i++)
				tracks.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
			// Set to ARRAYS even when no tracks were given.
			state = ExpandState.ARRAYS;
			return this;
		}

		// Every trigger builds the same way; AUTOMATIC is the only one.
		public void setExpandTrigger(ExpandTrigger expandTrigger)
		{
		}

		public void setPlaybackOrderSetting(PlaybackOrder playbackOrder)
		{
			playbackOrderSetting = playbackOrder;
		}

		public void setRepeatSetting(RepeatMode repeatMode)
		{
			repeatSetting = repeatMode;
		}

		public void setClassName(String className)
		{
			name = className;
		}

		/**
		 * Returns null when cancelled before or while building.
		 */
		public Playlist build()
		{
			if(isCancelled())
				return null;
			state = ExpandState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = name;
			playlist.baseUrl = baseUrl;
			playlist.album = album;
			playlist.artist = artist;
			playlist.year = year;
			for(String[] track : tracks)
			{
				if(isCancelled())
					return null;
				// Matching is trimmed and case-insensitive, so " Stream " gives STREAM. Unknown
				// types throw IllegalArgumentException.
				AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(track[3].trim().toUpperCase(Locale.ROOT));
				String url = track[0];
				// A url with "://" is already absolute. The join is a plain concatenation, so a
				// baseUrl ending in "/" with "ep1.mp3" gives baseUrl plus "ep1.mp3", with no
				// separator added.
				if(trackType != AudioItem.TrackType.ASSET && baseUrl != null && baseUrl.length() > 0 && !url.contains("://"))
					url = baseUrl + url;
				AudioItem item = new AudioItem(url, track[1], track[2], trackType);
				item.album = album;
				item.artist = artist;
				item.year = year;
				playlist.items.add(item);
			}
			playlist.repeatMode = repeatSetting;
			playlist.playbackOrder = playbackOrderSetting;
			// The shuffle runs after the items are added. As no track is selected yet, none is put
			// first.
			if(playbackOrderSetting == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
			// A cancel after the last track still returns the playlist, but the state stays
			// CANCELLED.
			if(!isCancelled())
				state = ExpandState.FINISHED;
			return playlist;
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}
}
