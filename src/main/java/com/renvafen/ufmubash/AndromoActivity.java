package com.renvafen.ufmubash;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows the
 * toolbar title and declares the hooks each screen fills in.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen's layout is set before the action bar is looked up, which the up arrow below
		// needs.
		setContentView();

		// The up arrow shows only when a parent screen can be reached.
		ActionBar actionBar = getActionBar();
		if(isToolbarEnabled() && actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Called by a screen once its own items are in the menu. With hideIfEmpty set, a menu without
	 * visible items is not shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideIfEmpty)
	{
		// The framework's answer must be true as well; hideIfEmpty can only turn a shown menu into
		// a hidden one.
		boolean show = super.onCreateOptionsMenu(menu);
		return show && (!hideIfEmpty || menu.hasVisibleItems());
	}

	/**
	 * Called when the toolbar's color swatch is known: the swatch index (-1 for none) and its text
	 * color.
	 */
	protected void onToolbarSwatchReady(int swatchIndex, int swatchColor)
	{
	}

	/**
	 * Called when ads may be loaded, some time after the screen starts.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Each screen sets its own layout here. onCreate calls it right after super.onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Decides whether the up arrow shows. It is read only when the toolbar is enabled.
	 */
	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Finds whether a screen has a parent screen to go up to.
	 */
	public static class ParentHelper
	{
		/**
		 * A detail screen always has its list to go back to; any other screen has a parent when
		 * another listed screen comes before it. The style names the up arrow's look; the
		 * framework's arrow serves every style here.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			if(activity.isDetailActivity())
				return true;
			// Only the first matching name counts. A screen listed first, or not listed at all,
			// has no parent.
			String[] classNames = activity.getParentClassNamesArray();
			String thisName = activity.getClass().getName();
			// Listed names are relative to the package, as in ActivityLabels.
			String prefix = activity.getPackageName() + ".";
			for(int i = 0; i < classNames.length; i++)
			{
				if(thisName.equals(prefix + classNames[i]))
					return i > 0;
			}
			return false;
		}
	}
}
