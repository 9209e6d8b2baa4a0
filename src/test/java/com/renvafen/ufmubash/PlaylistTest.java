/*
 * Tests loading, saving and expanding playlists through the screen and
 * Audio469883_PlaylistManager, and the stepping rules of Playlist itself. Helpers write
 * saved-playlist JSON files into the app's files directory and build in-memory playlists through
 * PlaylistExpander. The screen tests launch with such a file present, then read the rows and the
 * file. The unit tests move a playlist's current index with advance and previous. The manager test
 * sends one intent per case and records the broadcast action and status that each one produces.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvafen.ufmubash.Playlist.AdvanceReason;
import com.renvafen.ufmubash.Playlist.PlaybackOrder;
import com.renvafen.ufmubash.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Name of the screen's saved playlist file in the app's files directory.
	 */
	private static final String FILE = "Audio469883_playlist.json";

	private static ViewGroup rows(Audio469883 screen)
	{
		return (ViewGroup)((ViewGroup)screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private static String title(ViewGroup rows, int row)
	{
		return ((TextView)rows.getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	// A saved playlist file of this screen with one track, saved at the given time.
	static File save(String name, long timestamp, String title) throws Exception
	{
		File file = RuntimeEnvironment.getApplication().getFileStreamPath(name);
		// Uses the same playlist id as the other saved files here, so that launch takes the file
		// as the screen's list.
		Files.writeString(file.toPath(), "{\"timestamp\":" + timestamp + ",\"id\":\"Audio469883/playlist_898678_367906_469883\","
				+ "\"items\":[{\"url\":\"track1.wav\",\"title\":\"" + title + "\",\"trackType\":\"ASSET\"}]}");
		return file;
	}

	/**
	 * Builds count asset tracks named t0.wav upward, passing the names as all three text arrays,
	 * with the given playback order.
	 */
	private static Playlist playlist(int count, PlaybackOrder order)
	{
		String[] files = new String[count];
		String[] types = new String[count];
		for(int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "name");
		expander.setPlaybackOrderSetting(order);
		return expander.addTracks(files, files, files, types).build();
	}

	@Test
	public void longPressOnRowOpensItsContextMenu()
	{
		Audio469883 screen = Host.launch(null).get();

		// The row's Share choice reaches the screen.
		assertTrue(rows(screen).getChildAt(2).performLongClick());
		// The long press opens the context menu as an AlertDialog; list item 4 is Share, which
		// sends the title of row 2.
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		shadowOf(menu).performItemClick(4);
		assertEquals("Listening to Downloadable Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void savedPlaylistLoadsThenRefreshExpandsAndStopSaves() throws Exception
	{
		// A fresh timestamp keeps the file from counting as stale, so launch shows its single
		// track.
		File file = save(FILE, System.currentTimeMillis(), "Saved One");
		ActivityController<Audio469883> controller = Host.launch(null);
		ViewGroup rows = rows(controller.get());
		assertEquals(1, rows.getChildCount());
		assertEquals("Saved One", title(rows, 0));

		// Refresh expands the list from the resource arrays to all four tracks, writes them to the
		// file and leaves the status SAVED.
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		Host.pump();
		assertEquals(4, rows.getChildCount());
		assertTrue(Files.readString(file.toPath()).contains("Local Radio"));
		assertEquals(PlaylistStatus.SAVED, Audio469883_PlaylistManager.readStatus(controller.get()));

		// With the file deleted, stopping the screen writes it again, now holding the expanded
		// tracks.
		assertTrue(file.delete());
		controller.pause().stop();
		Host.pump();
		assertTrue(Files.readString(file.toPath()).contains("First Tone"));
	}

	@Test
	public void staleSavedPlaylistIsExpandedFromArraysAndSaved() throws Exception
	{
		// Timestamp 1 is old enough to be stale, so launch drops Old One, expands the list from
		// the arrays and overwrites the file.
		File file = save(FILE, 1L, "Old One");
		Audio469883 screen = Host.launch(null).get();
		assertEquals("Local Radio", title(rows(screen), 3));
		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("First Tone") && !saved.contains("Old One"));
	}

	@Test
	public void advanceAndPreviousFollowRepeatMode()
	{
		Playlist playlist = playlist(3, PlaybackOrder.SEQUENTIAL);
		playlist.setCurrentIndex(2);
		// Repeat off: the last track's end stops; a skip wraps; nothing comes before the first.
		assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// One-track repeat replays the current track when it ends, but a manual skip still moves
		// to the next index.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		// All-track repeat wraps both ways: from the last track to 0 at a track end, and from 0
		// back to the last on previous.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleOrderLeadsWithCurrentTrackAndDrivesAdvance()
	{
		Playlist playlist = playlist(5, PlaybackOrder.SHUFFLE);
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		// shuffle puts the current index first, followed by the other four indices in any order.
		assertEquals(3, (int)playlist.shuffleOrder.get(0));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(playlist.shuffleOrder));
		// Each track end moves one position along shuffleOrder, from 1 to 4; past the end of the
		// order, with repeat off, advance returns false.
		for(int position = 1; position < 5; position++)
		{
			assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
			assertEquals(playlist.shuffleOrder.get(position), (Integer)playlist.getCurrentIndex());
		}
		assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
		// previous steps back along the shuffle order, not by index, landing on the entry at
		// position 3.
		assertTrue(playlist.previous());
		assertEquals(playlist.shuffleOrder.get(3), (Integer)playlist.getCurrentIndex());

		// An order made for other tracks is made anew, still led by the current track.
		int current = playlist.getCurrentIndex();
		// Adding a sixth item leaves the five-entry order out of step with the list; the manual
		// advance rebuilds it with six entries and moves to its second entry.
		playlist.items.add(AudioItem.empty());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(6, playlist.shuffleOrder.size());
		assertEquals(current, (int)playlist.shuffleOrder.get(0));
		assertEquals(playlist.shuffleOrder.get(1), (Integer)playlist.getCurrentIndex());
	}

	@Test
	public void managerReportsEachFailureWithItsStatus() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio469883_PlaylistManager.ACTION_BROADCAST_ERROR);
		filter.addAction(Audio469883_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio469883_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each entry is the action's last dotted segment plus the EXTRA_STATUS string, for
				// example PLAYLIST_NOT_LOADED NOT_FOUND.
				got.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(Audio469883_PlaylistManager.EXTRA_STATUS));
			}
		}, filter);
		Files.writeString(app.getFileStreamPath("bad.json").toPath(), "not json");
		save("old.json", 1L, "Old One");
		Intent staleLoad = new Intent(Audio469883_PlaylistManager.ACTION_LOAD, null, app, Audio469883_PlaylistManager.class)
				.putExtra(Audio469883_PlaylistManager.EXTRA_FILENAME, "old.json");
		// Clears the manager's current playlist so that the expand case has nothing to work on.
		Audio469883_PlaylistManager.setCurrentPlaylist(null);
		// Each intent runs in a fresh IntentService that is created, handles it and is then
		// destroyed, one after another, so the expected list follows this array's order.
		for(Intent intent : new Intent[] {
				new Intent(Audio469883_PlaylistManager.ACTION_EXPAND, null, app, Audio469883_PlaylistManager.class),
				new Intent(Audio469883_PlaylistManager.ACTION_LOAD, null, app, Audio469883_PlaylistManager.class),
				Audio469883_PlaylistManager.createLoadIntent(app, "none.json"),
				Audio469883_PlaylistManager.createLoadIntent(app, "bad.json"),
				staleLoad,
				Audio469883_PlaylistManager.createLoadIntent(app, "old.json"),
				new Intent(Audio469883_PlaylistManager.ACTION_SAVE, null, app, Audio469883_PlaylistManager.class) })
			Robolectric.buildIntentService(Audio469883_PlaylistManager.class, intent).create().handleIntent().destroy();
		// A cancel that comes while an expand waits in the queue.
		Audio469883_PlaylistManager manager = Robolectric.buildService(Audio469883_PlaylistManager.class,
				new Intent(Audio469883_PlaylistManager.ACTION_CANCEL)).create().startCommand(0, 1).get();
		// The cancel arrives first through startCommand; onHandleIntent is then called with an
		// expand directly, as if that expand had waited in the queue.
		manager.onHandleIntent(new Intent(Audio469883_PlaylistManager.ACTION_EXPAND));
		// LocalBroadcastManager delivers on the main looper, so idling it runs the receiver for
		// every queued broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// No playlist to expand, no filename, no file, no JSON, too old (but not with the age check
		// off), no filename to save to, cancelled once.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND",
				"PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null",
				"ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING"), got);
	}
}
