package com.renvafen.ufmubash;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so that PendingIntents never share one.
 */
public class ActivityRequests
{
	/**
	 * The first code handed out is 101. The atomic increment keeps codes distinct when several
	 * threads ask at once.
	 */
	private static final AtomicInteger lastRequest = new AtomicInteger(100);

	public static int next()
	{
		return lastRequest.incrementAndGet();
	}
}
