package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity (not served by Maven Central): only the
 * retained-instance hook the app overrides, fed by the framework's onRetainNonConfigurationInstance.
 */
public class FragmentActivity extends Activity
{
	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}
}
