package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat (not served by Maven Central): the calls the
 * app makes, handed on to the framework's Context.
 */
public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static ComponentName startForegroundService(Context context, Intent intent)
	{
		// Unlike ContextCompat, no startService fallback below API 26.
		return context.startForegroundService(intent);
	}
}
