package com.renvafen.ufmubash;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever loaded, so the ad container
 * is hidden and a refresh does nothing.
 */
public class AdLoader
{
	public static void loadInto(Activity activity, LinearLayout adLayout)
	{
		if(adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
