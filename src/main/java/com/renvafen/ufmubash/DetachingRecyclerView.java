/*
 * A RecyclerView that gives up its adapter once it leaves the window. The three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.renvafen.ufmubash;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A simple RecyclerView that detaches itself from the adapter when onDetachedFromWindow() is called.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach so RecyclerView finishes its own teardown first.
        // The true flag makes RecyclerView remove and recycle its current item views while it sets
        // the adapter to null.
        swapAdapter(null, true);
    }

}
