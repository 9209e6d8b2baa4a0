/*
 * Exercises the screen's download cache end to end and checks its broadcasts, the files on disk
 * and the saved cache file. setUp starts the local server, writes the screen's saved playlist so
 * its three file tracks point at that server, launches the screen through Host and records every
 * AudioCache broadcast in heard. Each test picks context items by group and track index, or calls
 * the cache services directly, then runs Host.pump until the main looper, started services and
 * background tasks are idle. tearDown lets a stalled big.wav answer finish, stops the server and
 * registers null under the cache file name, so the next test's launch starts without that
 * registered cache.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renvafen.ufmubash.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache from the screen's context menu, against a local server: a.wav (4 bytes),
 * page.wav (an HTML page) and big.wav (3 MB, stalled after its first MB until released).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefix of the app's intent extra names; ERROR broadcasts carry their text under
	 * ERROR_MESSAGE, the others their status under STATUS.
	 */
	private static final String X = "com.renvafen.ufmubash.extra.";
	private static final String CACHE = "audio_cache.dat";
	/**
	 * 1 << 20 is 1048576 bytes.
	 */
	private static final int MB = 1 << 20;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The big.wav handler waits on this latch after its first MB; counting it down lets the
	 * remaining 2 MB go out.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts requests that reach the server, so a test can show that a cached or offline track
	 * made no request.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Broadcasts in the order received, as "ACTION DETAIL" or the bare action when the detail
	 * extra is absent.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Index i is track i of the playlist, the same index the context items use as their id.
	 */
	private final String[] urls = new String[3];
	private HttpServer server;
	private ActivityController<Audio469883> controller;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system choose a free port; the URLs read it back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so a big.wav handler stalled on the latch does not hold up requests
		// for the other files.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			boolean big = path.equals("/big.wav");
			// page.wav is answered as text/html, which the cache turns down by its content type.
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.wav")? "text/html; charset=utf-8" : "audio/wav");
			// The declared length is 3 MB for big.wav and 4 bytes for the others, matching the 4
			// bytes of "RIFF".
			exchange.sendResponseHeaders(200, big? 3 * MB : 4);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(big? new byte[MB] : "RIFF".getBytes());
				out.flush();
				// await gives false after 10 seconds, and then the last 2 MB are never written, so
				// the body ends short of its declared length.
				if(big && release.await(10, TimeUnit.SECONDS))
					out.write(new byte[2 * MB]);
			}
			catch(IOException | InterruptedException e)
			{
			}
		});
		server.start();

		// The screen's saved playlist: three file tracks on the server.
		StringBuilder items = new StringBuilder();
		String[] names = { "a.wav", "page.wav", "big.wav" };
		for(int i = 0; i < 3; i++)
		{
			urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + names[i];
			// Each entry gets a leading comma except the first, giving a JSON array of three FILE
			// items titled by file name.
			items.append(i > 0? "," : "").append("{\"url\":\"" + urls[i] + "\",\"title\":\"" + names[i] + "\",\"trackType\":\"FILE\"}");
		}
		// Written before launch so the screen reads it as its saved playlist when it starts.
		Files.writeString(app.getFileStreamPath("Audio469883_playlist.json").toPath(), "{\"timestamp\":" + System.currentTimeMillis()
				+ ",\"id\":\"Audio469883/playlist_898678_367906_469883\",\"items\":[" + items + "]}");
		controller = Host.launch(null);

		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR" })
			filter.addAction("com.renvafen.ufmubash.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The action's last dotted segment, for example
				// "...AudioCache.broadcast.STATUS_CHANGE" gives "STATUS_CHANGE".
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String detail = intent.getStringExtra(action.equals("ERROR")? X + "ERROR_MESSAGE" : X + "STATUS");
				heard.add(detail != null? action + " " + detail : action);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Frees a handler still waiting on the latch before the server stops.
		release.countDown();
		server.stop(0);
		AudioCacheService.registerCache(CACHE, null);
	}

	// A context item as the menu delivers it: the action as group, the track index as id.
	private void select(int group, int index)
	{
		// The index becomes the item's id and the group is set next, the two values
		// onContextItemSelected reads.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		controller.get().onContextItemSelected(item);
	}

	private CacheStatus status(int index)
	{
		return Host.cacheService().getItem(urls[index]).status;
	}

	// A broadcast of FileDownloader as it would send it.
	private void downloader(String action, String uri, String cacheFilename)
	{
		Intent intent = new Intent("com.renvafen.ufmubash.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X + "FROM_URI", uri);
		// The path is "/music/" plus the action, for example "/music/DOWNLOADED", which a test
		// later reads back from a cache file.
		intent.putExtra(X + "TO_PATH", "/music/" + action);
		intent.putExtra(X + "AUDIO_CACHE_FILENAME", cacheFilename);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// Local broadcasts reach their receivers through the main looper, so pumping delivers this
		// one before the method returns.
		Host.pump();
	}

	@Test
	public void downloadLandsInCacheDirAndRestartLoadsIt() throws Exception
	{
		select(12, 0);
		Host.pump();

		File file = new File(AudioCacheMap.EMPTY.getDirectory(), "a.wav");
		assertEquals("RIFF", Files.readString(file.toPath()));
		// Queued, then downloading, then downloaded, each status change broadcast before its own
		// event.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard);
		assertTrue(app.getFileStreamPath(CACHE).exists());

		// Restart: the process ends, and the registry with it.
		controller.pause().stop().destroy();
		Host.cacheService().onDestroy();
		AudioCacheService.registerCache(CACHE, null);
		controller = Host.launch(null);
		assertTrue(Host.cacheService().isDownloaded(urls[0]));
		assertEquals(file.getAbsolutePath(), Host.cacheService().getPath(urls[0]));

		// Asked again, the cached file is kept and the service stays out of the foreground.
		select(12, 0);
		Host.pump();
		// Still the single request of the first download: the second ask went to no server.
		assertEquals(1, hits.get());
		assertNull(shadowOf(Host.cacheService()).getLastForegroundNotification());
	}

	@Test
	public void downloadAndPlayPlaysTheLocalFile()
	{
		select(11, 0);
		Host.pump();

		// The player is read from the service's mediaPlayer field; its data source must be the
		// cached path, not the URL.
		MediaPlayer player = ReflectionHelpers.getField(Host.audioService(), "mediaPlayer");
		assertEquals(DataSource.toDataSource(Host.cacheService().getPath(urls[0])), shadowOf(player).getDataSource());
		assertTrue(Host.audioService().isPlaying());
	}

	@Test
	public void cancelWhileDownloadingEndsCancelled() throws Exception
	{
		// The downloader runs on its own worker while the screen cancels, as on a device.
		select(12, 2);
		// The download intent is taken here instead of through pump, so this downloader can keep
		// running while the test goes on.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader fileDownloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		fileDownloader.onStartCommand(download, 0, 1);
		// Waits up to 500 rounds of 10 ms, about 5 seconds, for the server to be hit and the item
		// to show DOWNLOADING; idling the main looper delivers the status broadcasts.
		for(int i = 0; i < 500 && (hits.get() == 0 || status(2) != CacheStatus.DOWNLOADING); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		select(13, 2);
		// The cancel reaches the same downloader as start id 2 while its first download is still
		// stalled.
		fileDownloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the stalled answer lets the worker go on and end the cancelled download.
		release.countDown();
		// Idling the IntentService's own looper runs the intents queued on its worker thread.
		shadowOf((Looper)ReflectionHelpers.getField(fileDownloader, "mServiceLooper")).idle();
		Host.pump();

		assertEquals(CacheStatus.CANCELLED, status(2));
		assertFalse(heard.contains("DOWNLOADED"));
		// The partial file is removed, not just left unmarked.
		assertFalse(new File(Host.cacheService().getPath(urls[2])).exists());

		// The same downloader takes the next download and reports it done.
		select(12, 0);
		// Start id 3 goes to the same downloader, now free after the cancel.
		fileDownloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		shadowOf((Looper)ReflectionHelpers.getField(fileDownloader, "mServiceLooper")).idle();
		fileDownloader.onDestroy();
		Host.pump();
		assertEquals(CacheStatus.DOWNLOADED, status(0));
	}

	@Test
	public void deleteRemovesFileAndMakesItemReady()
	{
		select(12, 0);
		Host.pump();
		File file = new File(Host.cacheService().getPath(urls[0]));
		assertTrue(file.exists());
		heard.clear();

		select(19, 0);
		Host.pump();

		assertFalse(file.exists());
		// Deleting the file sets the item back to READY before DELETED is sent.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), heard);
		assertEquals(CacheStatus.READY, status(0));
	}

	@Test
	public void startOverSavesProgressZero() throws Exception
	{
		// A progress of 5000 that the start-over item must reset.
		Host.cacheService().setProgress(urls[0], 5000);

		select(18, 0);
		// Saving right after the selection and before the pump puts the reset into the file.
		Host.cacheService().saveCache(CACHE);
		Host.pump();

		assertEquals(0, AudioCacheLoader.read(app, CACHE).getItem(urls[0]).progress);
	}

	@Test
	public void htmlAnswerAndNoConnectionDownloadNothing()
	{
		select(12, 1);
		Host.pump();
		assertEquals(CacheStatus.ERROR, status(1));
		assertTrue(heard.toString(), heard.contains("ERROR Unacceptable content type text/html: " + urls[1]));
		assertFalse(new File(Host.cacheService().getPath(urls[1])).exists());

		// With no active network a download is not even tried, so hits stays at 1 and status stays
		// NONE.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		select(12, 0);
		Host.pump();
		assertEquals(1, hits.get());
		assertEquals(CacheStatus.NONE, status(0));
	}

	@Test
	public void loadWaitsForSaveAndLaterChangesAreSavedNext() throws Exception
	{
		AudioCacheService service = Host.cacheService();
		service.saveCache(CACHE);
		// A load asked for just after a save starts only the saver; the loader is not started yet.
		service.onStartCommand(new Intent("com.renvafen.ufmubash.AudioCache.action.LOAD_CACHE"), 0, 1);
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// A change after the file is written and before the saver's reply is heard.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
		Thread.sleep(5);
		service.setStatus(urls[0], CacheStatus.QUEUED);
		// Idling delivers the saver's reply, and only then is the loader started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Intent saveIfChanged = new Intent("com.renvafen.ufmubash.AudioCache.action.SAVE_CACHE");
		saveIfChanged.putExtra(X + "ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED the save goes ahead, because the QUEUED change was made after the
		// last file was written.
		service.onStartCommand(saveIfChanged, 0, 2);
		Host.pump();
		assertEquals(CacheStatus.QUEUED, AudioCacheLoader.read(app, CACHE).getItem(urls[0]).status);
	}

	@Test
	public void receiversEndOnlyTrackedDownloads() throws Exception
	{
		AudioCacheService service = Host.cacheService();
		service.requestDownload(urls[0]);
		service.requestDownload(urls[1]);
		// A tracked uri is not downloaded twice.
		assertTrue(service.requestDownload(urls[0]));
		// The two distinct URLs start two downloaders and the repeated one starts none.
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// One of two ends; a late end of the same download, for no current cache, counts nothing.
		downloader("CANCELLED", urls[0], CACHE);
		// A second end of the same download with no cache name leaves the foreground on, since one
		// tracked download is still open.
		downloader("CANCELLED", urls[0], null);
		assertEquals(CacheStatus.CANCELLED, status(0));
		assertFalse(shadowOf(service).isForegroundStopped());

		// The other ends for a cache that is no longer current: the updater records it in that
		// file, and as the last one it ends the foreground and saves the current cache.
		downloader("DOWNLOADED", urls[1], "old.dat");
		assertTrue(heard.contains("DOWNLOADED"));
		// The path comes from the broadcast's TO_PATH, recorded in old.dat and not in the current
		// cache.
		assertEquals("/music/DOWNLOADED", AudioCacheLoader.read(app, "old.dat").getPath(urls[1]));
		assertTrue(AudioCacheLoader.read(app, "old.dat").isDownloaded(urls[1]));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(app.getFileStreamPath(CACHE).exists());
	}

	@Test
	public void mergeAndDeleteFoldsOldCacheInOnce() throws Exception
	{
		AudioCacheService service = Host.cacheService();
		// At start the screen's old cache was missing, so it is not looked for again.
		assertTrue(AudioCacheService.isNotFound(app, "Audio469883_cache.dat"));

		// An old cache file holding an entry the current cache lacks and an older progress for
		// track 0.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setDownloaded("http://old/x.wav", true);
		old.setProgress(urls[0], 1);
		AudioCacheSaver.write(app, "old.dat", old);
		service.setProgress(urls[0], 7);

		service.mergeAndDelete("old.dat");
		Host.pump();

		// The current entries win over the old ones.
		assertTrue(AudioCacheService.getCache(CACHE).isDownloaded("http://old/x.wav"));
		// The current progress of 7 wins over the old file's 1.
		assertEquals(7, service.getItem(urls[0]).progress);
		assertFalse(app.getFileStreamPath("old.dat").exists());
		assertNull(AudioCacheService.getCache("old.dat"));

		AudioCacheSaver.write(app, "old.dat", old);
		// old.dat is already merged under that name, so a second merge starts no service.
		service.mergeAndDelete("old.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}
}
