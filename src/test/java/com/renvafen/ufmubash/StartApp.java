package com.renvafen.ufmubash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host here (README): launches the screen and prints what it shows.
 * Not a test by name, so the test run leaves it out; `mvn -B -q test -Dtest=StartApp` starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Audio469883 screen = Host.launch(null).get();
		System.out.println("== " + screen.getTitle() + " ==");
		// The recycler's first child holds one row view per playlist item, so its children are the
		// rows in order.
		ViewGroup rows = (ViewGroup)((ViewGroup)screen.findViewById(R.id.recycler)).getChildAt(0);
		for(int i = 0; i < rows.getChildCount(); i++)
			System.out.println((i + 1) + ". " + ((TextView)rows.getChildAt(i).findViewById(R.id.title)).getText());
		System.out.println("Now playing: " + ((TextView)screen.findViewById(R.id.track_title)).getText());
		System.out.println("[" + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE? "Play" : "Pause") + "]");
	}
}
