/*
 * Launches the screen with no intent and checks what it shows before anything plays: the title,
 * one list row per entry of the track-title array in the same order, the idle transport bar, and
 * the toast that the go-to-current-track item gives when nothing is current.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsTitleRowsAndIdleTransportBar()
	{
		Audio469883 screen = Host.launch(null).get();

		assertEquals("Audio Player", screen.getTitle().toString());
		// The rows are the children of the recycler's first child, and their count must equal the
		// length of the title array.
		ViewGroup rows = (ViewGroup)((ViewGroup)screen.findViewById(R.id.recycler)).getChildAt(0);
		String[] titles = screen.getResources().getStringArray(R.array.Audio469883_track_titles);
		assertEquals(titles.length, rows.getChildCount());
		for(int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView)rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void gotoCurrentTrackShowsToast()
	{
		Audio469883 screen = Host.launch(null).get();

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);

		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
