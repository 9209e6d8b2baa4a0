package com.renvafen.ufmubash;

/**
 * The attribute sets the app's custom views read.
 */
public class Styleables
{
	public static class AspectRatioImageViewStyleable
	{
		// Indices: 0 flags, 1 height ratio, 2 relative-to id, 3 width ratio.
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
