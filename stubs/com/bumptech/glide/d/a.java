package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's module interface under its shrunk name (Glide 3.7.0's jar has no such
 * class): a module is handed the builder to set its options on.
 */
public interface a
{
	void a(f_2 builder);
}
