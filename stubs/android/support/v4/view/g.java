package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under its shrunk name (not served by Maven
 * Central): b expands and a collapses an item's action view, handed on to the framework.
 */
public class g
{
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}

	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}
}
