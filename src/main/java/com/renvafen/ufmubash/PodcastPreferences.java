package com.renvafen.ufmubash;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, from the app's default preferences.
 */
public class PodcastPreferences
{
	public static CacheMode getCacheMode(Context context)
	{
		// STREAM when the preference is unset. A stored name that is not a CacheMode throws
		// IllegalArgumentException.
		return CacheMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("CACHE_MODE", CacheMode.STREAM.name()));
	}
}
