package com.renvafen.ufmubash;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity service whether downloads can start.
 */
public class ConnectivityChecker {
	/**
	 * False when there is no active network. It uses the current application, so callers need no
	 * Context.
	 */
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no default network is active.
		return info != null && info.isConnected();
	}

	/**
	 * Queued tracks are downloaded on their own only in the DOWNLOAD cache mode, and only while
	 * connected.
	 */
	public static boolean isAutoDownloadEnabled() {
		return PodcastPreferences.getCacheMode(ActivityThread.currentApplication()) == CacheMode.DOWNLOAD
			&& isConnected();
	}
}
