package com.renvafen.ufmubash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the manifest label of the activity at an index of activity_000_classes, or the app's label
 * for an index that is not listed.
 */
public class ActivityLabels
{
	/**
	 * The label is loaded each call. An index outside the array, or a listed class the package
	 * does not declare, falls back to the app's label.
	 */
	public static String getLabel(Context context, int activityIndex)
	{
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if(activityIndex >= 0 && activityIndex < classNames.length)
		{
			try
			{
				// Array entries are class names relative to the package, so the package name and a
				// dot are put in front.
				ComponentName componentName = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
				return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
