package com.renvafen.ufmubash;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 65000
 * gives "1:05" and 3725000 gives "1:02:05".
 */
public class TimeFormatter
{
	public static String format(int milliseconds)
	{
		// Partial seconds are dropped: 1999 gives "0:01".
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		// Hours never wrap, so 25 hours gives "25:00:00".
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
