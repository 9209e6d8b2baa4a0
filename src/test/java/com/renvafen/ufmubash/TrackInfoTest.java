/*
 * Robolectric tests of the track info dialog. Each test launches the screen through Host, picks
 * "Track info" for one row through the context menu, runs the pending work with Host.pump and then
 * reads the dialog or the screen's fields. The rows cover a packed asset's metadata and a
 * SHOUTcast stream served by a local HttpServer. They also cover an unreachable station kept as
 * lastBadUrl, cancelling the progress dialog while the lookup is held, and keeping a lookup or an
 * open dialog across recreate.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Made by startStation for one test and stopped in stopServer after it; a test that stops it
	 * itself sets it to null.
	 */
	private HttpServer server;
	/**
	 * When set, the status handler blocks until it is counted down, so the lookup is still in
	 * flight when the test acts; null answers at once.
	 */
	private CountDownLatch gate;

	@After
	public void stopServer()
	{
		if(server != null)
			server.stop(0);
	}

	// A SHOUTcast v1 station on 127.0.0.1; its status page waits for the gate when one is set.
	private String startStation() throws Exception
	{
		// Port 0 lets the system pick a free port, read back for the URL; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try
			{
				// An interrupted wait is swallowed and the page is still sent.
				if(gate != null)
					gate.await();
			}
			catch(InterruptedException e)
			{
			}
			// The test below expects 5 listeners with 4 unique, 12 peak, 100 max, 128 kbps and
			// "Online", with the rest of the line, comma included, as the song title.
			byte[] body = "<html><body>5,1,12,100,4,128,Band - Song, Live</body></html>".getBytes("ISO-8859-1");
			// ISO-8859-1 gives one byte per character, so the length header matches the body
			// exactly.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// The context menu's "Track info" item for row index, as the menu delivers it.
	private static void trackInfo(Audio469883 screen, int index)
	{
		// The item id is the row index.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	private static void setItem(Audio469883 screen, int index, AudioItem item)
	{
		// Reads the screen's private playlist by reflection, so the next lookup for that row sees
		// the new item.
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		playlist.items.set(index, item);
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A hidden field gives null, so assertNull checks that the dialog hid the row rather than
		// showing it empty.
		return view.getVisibility() == View.VISIBLE? view.getText().toString() : null;
	}

	@Test
	public void assetTrackInfoShowsProgressThenMetadata()
	{
		Audio469883 screen = Host.launch(null).get();
		// Every file descriptor handed to the retriever maps to the key "asset", so the metadata
		// added below answers for the packed track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		trackInfo(screen, 0);
		// Before the pump only the progress dialog is up; the pump runs the lookup and shows its
		// result.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.pump();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		// No year metadata was added, so both the year text and its heading are hidden.
		assertNull(text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("A short tone packed with the app.", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsStationStatusAndUnreachableStationIsRemembered() throws Exception
	{
		Audio469883 screen = Host.launch(null).get();
		String station = startStation();
		setItem(screen, 3, new AudioItem(station, "Test FM", "Live here.", AudioItem.TrackType.STREAM));

		trackInfo(screen, 3);
		Host.pump();

		Dialog dialog = ShadowDialog.getLatestDialog();
		String lineBreak = System.getProperty("line.separator");
		// Title and song are joined by two platform line separators.
		assertEquals("Test FM" + lineBreak + lineBreak + "Band - Song, Live", text(dialog, R.id.title_text));
		assertEquals(String.join(lineBreak, "Online", "Listeners: 5 (4 unique)", "Peak listeners: 12",
				"Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
		dialog.cancel();

		// The station goes away: the lookup records it as bad and shows the item's own info. (Robolectric's
		// showDialog prepares a dialog only when it builds it, so from here the dialog's fields are read.)
		server.stop(0);
		// Cleared so stopServer does not stop it again.
		server = null;
		trackInfo(screen, 3);
		Host.pump();
		assertEquals(station, screen.lastBadUrl);
		assertTrue(screen.showingTrackInfo && dialog.isShowing());
		assertEquals("Test FM", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
		dialog.cancel();

		// A second request skips the lookup.
		trackInfo(screen, 3);
		// The row's URL equals lastBadUrl, so no task is started and the item's own info is shown.
		assertNull(screen.trackInfoTask);
		Host.pump();
		assertTrue(screen.showingTrackInfo && dialog.isShowing());
		assertEquals("Test FM", screen.trackInfoTitle);
		assertEquals("Live here.", screen.trackInfoDescription);
	}

	@Test
	public void unopenableAssetFallsBackAndCancellingProgressCancelsLookup() throws Exception
	{
		Audio469883 screen = Host.launch(null).get();
		// This asset name is not packed, so reading its metadata fails and the dialog falls back
		// to the item's title and description.
		setItem(screen, 0, new AudioItem("missing.wav", "Lost Tone", "Not packed.", AudioItem.TrackType.ASSET));

		trackInfo(screen, 0);
		Host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Lost Tone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertEquals("Not packed.", text(dialog, R.id.description_text));
		dialog.cancel();

		// Holds the status reply so the cancel below lands while the lookup is still pending.
		gate = new CountDownLatch(1);
		setItem(screen, 3, new AudioItem(startStation(), "Test FM", "", AudioItem.TrackType.STREAM));
		trackInfo(screen, 3);
		TrackInfoTask task = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// The reply is released only after the cancel, so the finished task must not open the info
		// dialog.
		gate.countDown();
		Host.pump();

		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		assertFalse(screen.showingTrackInfo);
		// The info dialog from the first half must not be shown again.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rotationWhileAssetInfoLoadsAndSavedPlaylistLoadsKeepsProgress() throws Exception
	{
		// A saved playlist whose single item "Saved Tone" is loaded on launch.
		PlaylistTest.save("Audio469883_playlist.json", System.currentTimeMillis(), "Saved Tone");
		ActivityController<Audio469883> controller = Host.launch(null);
		// The lookup is still running when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		trackInfo(controller.get(), 0);

		// Destroys and rebuilds the activity as a rotation does.
		controller.recreate();
		// Android restores the progress dialog and prepares it again; Robolectric keeps no managed
		// dialogs, so that call is made here.
		controller.get().onPrepareDialog(3, new ProgressDialog(controller.get()));

		assertEquals("Saved Tone", controller.get().pendingTrackItem.title);
		// The rebuilt screen holds the pending item and an asset lookup again.
		assertTrue(controller.get().trackInfoTask instanceof AssetTrackInfoTask);
	}

	@Test
	public void rotationKeepsInfoDialogFieldsAndScroll()
	{
		ActivityController<Audio469883> controller = Host.launch(null);
		StringBuilder description = new StringBuilder();
		// Eighty lines make the description tall enough to scroll 300 pixels, as the next
		// assertion confirms.
		for(int i = 0; i < 80; i++)
			description.append("Line ").append(i).append('\n');
		setItem(controller.get(), 1, new AudioItem("track2.wav", "Long Tone", description.toString(), AudioItem.TrackType.ASSET));
		trackInfo(controller.get(), 1);
		Host.pump();
		ScrollView scrollView = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		scrollView.scrollTo(0, 300);
		assertEquals(300, scrollView.getScrollY());

		controller.recreate();
		Host.pump();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Long Tone", text(dialog, R.id.title_text));
		assertEquals(description.toString(), text(dialog, R.id.description_text));
		// The restored dialog comes back at the same scroll offset.
		assertEquals(300, ((ScrollView)dialog.findViewById(R.id.scrollview)).getScrollY());
	}
}
