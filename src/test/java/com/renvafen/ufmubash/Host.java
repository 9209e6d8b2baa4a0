package com.renvafen.ufmubash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric, as a device would and no more: binds the two
 * bound services, runs every service the app starts, runs AsyncTasks in the background, and gives
 * MediaPlayer the media info a device's decoder would (3 seconds for any source).
 */
final class Host
{
	/**
	 * Duration in milliseconds that every source reports.
	 */
	static final int DURATION_MS = 3000;

	private static ServiceController<AudioService> audioController;
	private static ServiceController<AudioCacheService> cacheController;
	private static ThreadPoolExecutor background;
	private static int startId;

	private Host()
	{
	}

	static ActivityController<Audio469883> launch(Intent intent)
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// One thread, so tasks run in order and pump can tell when all are done.
		background = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		ShadowPausedAsyncTask.overrideExecutor(background);

		// Binding with BIND_AUTO_CREATE creates the service; its binder is what bindService hands out.
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// Each bind intent the app makes (by action and component) gets that service's binder.
		IBinder audioBinder = audioController.get().onBind(new Intent(app, AudioService.class));
		for(String action : new String[]{"com.renvafen.ufmubash.audio.action.START", "com.renvafen.ufmubash.audio.action.PLAY"})
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioBinder);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.renvafen.ufmubash.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(new Intent(app, AudioCacheService.class)));

		// With no intent the screen starts as from the launcher.
		if(intent == null)
			intent = new Intent(Intent.ACTION_MAIN);
		ActivityController<Audio469883> controller = Robolectric.buildActivity(Audio469883.class, intent).setup();
		pump();
		return controller;
	}

	static AudioService audioService()
	{
		return audioController.get();
	}

	static AudioCacheService cacheService()
	{
		return cacheController.get();
	}

	/**
	 * Runs what is pending until nothing is: the main looper, the started services, and the
	 * background tasks.
	 */
	static void pump()
	{
		// Capped at 200 rounds, so work that keeps reposting cannot hang a test.
		for(int round = 0; round < 200; round++)
		{
			// Background first, since its results post to the main looper.
			waitForBackground();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if(intent != null)
				deliver(intent);
			else if(background.getActiveCount() == 0 && background.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent)
	{
		Class<? extends Service> serviceClass;
		try
		{
			serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		// The bound services keep one instance, since the app talks to that one; start ids rise
		// across all services.
		if(serviceClass == AudioService.class)
			audioController.get().onStartCommand(intent, 0, ++startId);
		else if(serviceClass == AudioCacheService.class)
			cacheController.get().onStartCommand(intent, 0, ++startId);
		else
		{
			// An IntentService gets the intent in onStartCommand and handles it on its own worker
			// thread, then stops.
			ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
			controller.startCommand(0, ++startId);
			if(controller.get() instanceof IntentService)
			{
				// The worker looper is idled so the intent is handled before destroy.
				Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
				shadowOf(looper).idle();
			}
			// Destroyed after each intent, as an IntentService stops itself when done.
			controller.destroy();
		}
	}

	private static void waitForBackground()
	{
		// Gives up after 10 seconds, so a stuck task cannot block pump for ever.
		long end = System.currentTimeMillis() + 10000;
		while((background.getActiveCount() > 0 || !background.getQueue().isEmpty()) && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(5);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
