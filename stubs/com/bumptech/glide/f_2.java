package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder under its shrunk name (Glide 3.7.0's jar has no such class): g is
 * the decode format the images are decoded with, DecodeFormat.DEFAULT until a module sets it.
 */
public class f_2
{
	public DecodeFormat g = DecodeFormat.DEFAULT;
}
