package com.renvafen.ufmubash;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second from start until stop.
 */
public class StatusBlinker
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			blink.run();
			// Reposting itself keeps the chain running; only removeCallbacks in start or stop ends
			// it.
			handler.postDelayed(this, 500);
		}
	};

	public StatusBlinker(Runnable blink)
	{
		this.blink = blink;
	}

	public void start()
	{
		// A second start does not run two chains at once.
		handler.removeCallbacks(tick);
		// The first blink comes half a second after start, not at once.
		handler.postDelayed(tick, 500);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
