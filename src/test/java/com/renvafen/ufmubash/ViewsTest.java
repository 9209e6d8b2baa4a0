/*
 * Robolectric tests of the app's own views and its Glide setup. AspectRatioImageView is measured
 * against a fraction of a chosen ancestor, and a second view whose reference id no ancestor
 * carries is measured on a screen. DetachingRecyclerView is checked to drop its adapter once
 * removed from its parent. The Glide modules listed in the manifest are run against a recording
 * builder.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	@Test
	public void aspectRatioImageViewFitsDrawableInsideAncestorFraction()
	{
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// This id matches relativeTo below, which makes this frame the reference ancestor.
		ancestor.setId(R.id.recycler);
		// Limits are 0.5 x 800 = 400 wide and 0.25 x 600 = 150 high.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 600));
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.aspectFlags, "scaleToWidth|scaleToHeight")
						.addAttribute(R.attr.relativeTo, "@id/recycler")
						.addAttribute(R.attr.widthRatio, "0.5")
						.addAttribute(R.attr.heightRatio, "0.25")
						.build());
		ancestor.addView(view);
		GradientDrawable drawable = new GradientDrawable();
		// Scaling 200 x 100 by the smaller of 400/200 = 2 and 150/100 = 1.5 gives 300 x 150.
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);

		// The 1000 AT_MOST spec is larger than both limits, so the ancestor fraction decides the
		// size.
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);

		// Limits 400 x 150: the height limit binds, so the scale is 1.5.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// On a screen, a reference id that no ancestor carries leaves the spec as the only limit.
		AspectRatioImageView unmatched = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.aspectFlags, "scaleToWidth|scaleToHeight")
						.addAttribute(R.attr.relativeTo, "@id/scrollview")
						.addAttribute(R.attr.widthRatio, "0.5")
						.build());
		unmatched.setImageDrawable(drawable);
		ancestor.addView(unmatched);
		// Setting the frame as an activity's content puts both views on a screen.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
		unmatched.measure(spec, spec);
		assertEquals(1000, unmatched.getMeasuredWidth());
		// The width takes the whole 1000 spec and the height keeps the drawable's 2:1 ratio.
		assertEquals(500, unmatched.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter()
	{
		Audio469883 screen = Host.launch(null).get();
		DetachingRecyclerView recycler = (DetachingRecyclerView)screen.findViewById(R.id.recycler);
		assertNotNull(recycler.getAdapter());

		((ViewGroup)recycler.getParent()).removeView(recycler);

		// Removing the recycler from its parent detaches it, which must clear the adapter.
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideConfigurationPrefersArgb8888()
	{
		// A one-element array lets the anonymous builder record the format it was given.
		final DecodeFormat[] format = new DecodeFormat[1];
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication())
		{
			@Override
			public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat)
			{
				format[0] = decodeFormat;
				return super.setDecodeFormat(decodeFormat);
			}
		};

		// ManifestParser lists the Glide modules declared in the app's manifest, and each applies
		// its options to the recording builder.
		for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse())
		{
			module.applyOptions(RuntimeEnvironment.getApplication(), builder);
		}

		// Stays null if no module set a decode format.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
	}
}
