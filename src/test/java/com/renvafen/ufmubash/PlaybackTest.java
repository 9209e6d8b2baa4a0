/*
 * Drives playback through the screen's controls and through direct starts of AudioService, then
 * checks the service's state and the views that follow it. Small helpers wrap each action, such as
 * a tap, a menu item, a context selection or elapsed main-looper time, and call Host.pump before
 * any assertion reads the result. The controller and screen fields are set by launch, and screen
 * is fetched again after a recreate so the helpers read the live instance. Several tests depend on
 * the screen's playlist and the service's playlist being separate objects that are told apart by
 * id.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvafen.ufmubash.AudioService.State;
import com.renvafen.ufmubash.Playlist.PlaybackOrder;
import com.renvafen.ufmubash.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the screen: AudioService plays through MediaPlayer (every source lasts 3 s on the
 * Host) and the screen follows its broadcasts. Sample rows: 0, 1 assets, 2 a file URL, 3 a stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Prefix shared by the service's intent extras; keys such as TRACK_INDEX, STATE and
	 * PLAYLIST_ID are appended to it.
	 */
	private static final String X = "com.renvafen.ufmubash.extra.";
	private ActivityController<Audio469883> controller;
	private Audio469883 screen;

	private void launch(Intent intent)
	{
		controller = Host.launch(intent);
		screen = controller.get();
	}

	private View row(int index)
	{
		return ((ViewGroup)((ViewGroup)screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shows(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(View view)
	{
		view.performClick();
		Host.pump();
	}

	private void tap(int id)
	{
		tap(screen.findViewById(id));
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		Host.pump();
	}

	// A context item as the menu delivers it: the action as group, the track index as id.
	private void select(int group, int index)
	{
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.pump();
	}

	/**
	 * Advances the main looper's clock by ms so that anything posted with a delay up to then runs;
	 * for example, elapse(3100) passes the 3 s end of a sample track.
	 */
	private void elapse(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.pump();
	}

	private AudioService service()
	{
		return Host.audioService();
	}

	// The screen's own playlist, as its list shows it.
	private Playlist mine()
	{
		return ((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/**
	 * Reads the service's playlist, not the screen's; the prev/next test switches the service to
	 * another list so the two differ.
	 */
	private int current()
	{
		return service().getPlaylist().getCurrentIndex();
	}

	/**
	 * Returns the resource id that the image's drawable was created from, using Robolectric's
	 * shadow, so it can be compared with the play and pause icon ids.
	 */
	private int icon(View view)
	{
		return shadowOf(((ImageView)view).getDrawable()).getCreatedFromResId();
	}

	private String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds a one-track asset playlist whose id and name are both id. The file name fills the
	 * first two arrays, and an empty string fills the third.
	 */
	private Playlist playlist(String id, String file)
	{
		return new Playlist.PlaylistExpander(id, id).setTracks(new String[] { file }, new String[] { file },
				new String[] { "" }, new String[] { "asset" }).build();
	}

	/**
	 * Starts AudioService with its own play action and bypasses the screen. A null playlist leaves
	 * the service's playlist as it was, so the extras must say what to play.
	 */
	private void play(Playlist playlist, Intent extras)
	{
		if(playlist != null)
			service().setPlaylist(playlist);
		screen.startService(new Intent(service().getPlayAction(), null, screen, AudioService.class).putExtras(extras));
		Host.pump();
	}

	@Test
	public void tapRowPlaysAndScreenFollows()
	{
		launch(null);
		tap(row(1));

		assertTrue(service().isPlaying());
		assertEquals("Second Tone", text(R.id.track_title));
		// The seek bar's maximum is the track length in ms, which is 3000 for a 3 s source and
		// shows as 0:03.
		assertEquals(3000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		// While the track plays, the row's state icon is the play arrow; the next test expects the
		// pause icon once playback is paused.
		assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row(1).findViewById(R.id.state)));
		elapse(1000);
		assertEquals("0:01", text(R.id.time_current));

		// The now-playing text survives a rotation.
		controller.recreate();
		Host.pump();
		// recreate builds a new activity instance, so screen is fetched again; otherwise text()
		// would read the old one.
		screen = controller.get();
		assertEquals("Second Tone", text(R.id.track_title));
	}

	@Test
	public void pauseResumeAndStop()
	{
		launch(null);
		tap(row(0));
		elapse(1000);
		tap(R.id.pause);
		assertEquals(State.Paused, service().getState());
		assertTrue(shows(R.id.play));
		assertEquals(R.drawable.ic_pause_black_24dp, icon(row(0).findViewById(R.id.state)));

		tap(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(1000, service().getPosition(), 100); // where it paused
		assertTrue(shows(R.id.pause));

		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shows(R.id.play));
		// Stop resets the shown position to 0:00, while pause kept it near 1000 ms.
		assertEquals("0:00", text(R.id.time_current));

		// Starts track 0 again, then picks context group 17 on it; afterwards the test expects the
		// service to be stopped.
		tap(row(0));
		select(17, 0);
		assertTrue(service().isStopped());
	}

	@Test
	public void prevAndNextSkipInServiceOrMoveSelection()
	{
		launch(null);
		tap(row(0));
		tap(R.id.next);
		assertEquals(1, current());
		assertEquals("Second Tone", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(0, current());
		assertTrue(service().isPlaying());

		// The service on another playlist: the buttons only move this screen's selection.
		Playlist mine = service().getPlaylist();
		service().setPlaylist(playlist("other", "track2.wav"));
		tap(R.id.next);
		tap(R.id.next);
		// From index 0, two nexts give 2 and one prev gives 1, all on the screen's list. The
		// service still reports First Tone, so nothing was skipped or restarted there.
		assertEquals(2, mine.getCurrentIndex());
		tap(R.id.prev);
		assertEquals(1, mine.getCurrentIndex());
		assertEquals("First Tone", service().getTitle());
	}

	@Test
	public void prevAndNextWithoutPlaylistShowToast()
	{
		// The manager is busy loading from an earlier instance, so the screen has no playlist yet.
		screenPrefs(Audio469883_PlaylistManager.getActionPrefix().replaceAll("\\.$", "")).edit().putString("STATUS", "LOADING").commit();
		launch(null);
		tap(R.id.next);
		assertEquals("No playlist", toast());
		tap(R.id.prev);
		// Each button shows its own toast, so two taps give a count of two.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private SharedPreferences screenPrefs(String name)
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void seekBarDragSeeks()
	{
		launch(null);
		tap(row(0));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 2000 ms must move the
		// service, the bar and the text to 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.pump();

		assertEquals(2000, service().getPosition(), 100);
		assertEquals(2000, seekBar.getProgress(), 100);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsRepeatMode()
	{
		launch(null);
		tap(row(0));
		// 3100 ms passes the 3 s end of track 0; with repeat off, playback moves on to track 1 and
		// keeps playing.
		elapse(3100);
		assertEquals(1, current());
		assertTrue(service().isPlaying());
		tap(row(3));
		// Track 3 is the last of four, so with repeat off its end stops the service and leaves the
		// index at 3.
		elapse(3100);
		assertTrue(service().isStopped());
		assertEquals(3, current());

		tap(R.id.indicator_repeat); // one track
		tap(row(1));
		elapse(3100);
		assertEquals(1, current());
		// Under one-track repeat, the track's end restarts track 1, so the position is back near
		// the start.
		assertTrue(service().getPosition() < 1000);

		tap(R.id.indicator_repeat); // all tracks
		tap(row(3));
		elapse(3100);
		// Under all-track repeat, the end of the last track wraps to index 0 and keeps playing.
		assertEquals(0, current());
		assertTrue(service().isPlaying());
	}

	@Test
	public void shuffleAndRepeatSettings()
	{
		launch(null);
		// The settings live in preferences named after AudioActivity, not the screen class;
		// PLAYLIST_MODE and REPEAT_MODE hold enum names.
		SharedPreferences prefs = screenPrefs("com.renvafen.ufmubash.AudioActivity");
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlaybackOrder.SHUFFLE, mine().playbackOrder);
		assertEquals(PlaybackOrder.SHUFFLE, service().getPlaylist().playbackOrder);
		// Turning shuffle on gives the service's playlist an order over all four sample tracks.
		assertEquals(4, service().getPlaylist().shuffleOrder.size());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		// After the indicator turned shuffle off, the shuffle_mode_on item stores SHUFFLE again.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// Starting from repeat off, each indicator tap steps to one track, then all tracks, then
		// off, each with a matching toast, stored name and service mode.
		String[] words = { "Repeating current song", "Repeating all songs", "Repeat is off" };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for(int i = 0; i < 3; i++)
		{
			tap(R.id.indicator_repeat);
			assertEquals(words[i], toast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service().getPlaylist().repeatMode);
		}
		// The single-repeat item changes the screen's list, the service's default mode and the
		// indicator icon, not only the stored setting.
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ONE_TRACK, mine().repeatMode);
		assertEquals(RepeatMode.ONE_TRACK, service().getDefaultRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.findViewById(R.id.indicator_repeat)));
	}

	@Test
	public void shareFromOptionsAndContextMenu()
	{
		launch(null);
		tap(row(0));
		// Share in the options menu sends the title of the playing track.
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Context group 4 on track 3 shares that row; for the stream track, the text adds its URL
		// after the title.
		select(4, 3);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Local Radio http://127.0.0.1:8000/", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void autoPlayTrackPlaysOnceBound()
	{
		// AutoPlayTrack in the launch intent starts index 2, the file-URL sample; the test expects
		// the service to report it as streaming.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));

		assertTrue(service().isPlaying());
		assertTrue(service().isStreaming());
		assertEquals(2, current());
		assertEquals("Downloadable Tone", text(R.id.track_title));
	}

	@Test
	public void stateBroadcastsAndForegroundNotification()
	{
		launch(null);
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED" })
			filter.addAction("com.renvafen.ufmubash.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String extra = intent.getStringExtra(X + "STATE");
				// Each broadcast records its STATE extra, or its now-playing text if it has none;
				// a broadcast with neither extra records null.
				heard.add(extra != null? extra : intent.getStringExtra(X + "NOW_PLAYING_TEXT"));
			}
		}, filter);

		tap(row(0));
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("First Tone", shadowOf(notification).getContentTitle());
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's content intent reopens this screen class and carries the
		// fromNotification flag.
		assertEquals(Audio469883.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		tap(R.id.pause);
		assertEquals(State.Paused, service().getPlaylist().playerState);
		menu(R.id.stop);

		// The expected sequence for play, pause and stop: null first, then the title text, then
		// each state name in order.
		assertEquals(Arrays.asList(null, "First Tone", "Preparing", "Playing", "Paused", "Stopped"), heard);
		assertEquals(State.Stopped, service().getPlaylist().playerState);
		// Stopping ends the foreground state that the service took while playing.
		assertTrue(shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void screenIgnoresAnotherPlaylistAndShowsErrors()
	{
		launch(null);
		Playlist other = playlist("other", "track2.wav");
		// A playlist with another id plays in the service, but the screen keeps its idle title and
		// its play button.
		play(other, new Intent().putExtra(X + "TRACK_INDEX", 0));
		assertEquals(State.Playing, other.playerState);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shows(R.id.play));

		// A track that cannot be opened on this screen's list: stopped, and the error shows.
		play(playlist(mine().id, "missing.wav"), new Intent().putExtra(X + "TRACK_INDEX", 0));
		assertTrue(service().isStopped());
		assertEquals("Unable to start the audio service", text(R.id.track_title));
	}

	@Test
	public void playForAnotherPlaylistLoadsOrTakesTheRegisteredOne() throws Exception
	{
		launch(null);
		Files.writeString(screen.getFileStreamPath("Audio469883_playlist.json").toPath(), "{\"timestamp\":1,\"id\":\"saved\",\"items\":["
				+ "{\"url\":\"track1.wav\",\"title\":\"One\",\"trackType\":\"ASSET\"},{\"url\":\"track2.wav\",\"title\":\"Two\",\"trackType\":\"ASSET\"}]}");
		// A load intent made by createLoadIntent is the form that the manager test shows loading
		// even an old timestamp such as 1.
		Intent load = Audio469883_PlaylistManager.createLoadIntent(screen, "Audio469883_playlist.json");
		// No playlist is set first. The service gets only the playlist id, the manager's action
		// prefix and a PendingIntent to load it, and must end up on saved, playing index 1.
		play(null, new Intent().putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "saved")
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio469883_PlaylistManager.getActionPrefix())
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0)));
		assertEquals("saved", service().getPlaylist().id);
		assertEquals("Two", service().getTitle());
		assertTrue(service().isPlaying());

		// A different playlist is set, but the extras name saved; the service goes back to saved
		// and plays its index 0, titled One.
		play(playlist("other", "track2.wav"), new Intent().putExtra(X + "TRACK_INDEX", 0).putExtra(X + "PLAYLIST_ID", "saved"));
		assertEquals("saved", service().getPlaylist().id);
		assertEquals("One", service().getTitle());
	}
}
