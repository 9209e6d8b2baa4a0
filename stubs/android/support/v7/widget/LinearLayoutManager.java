/*
 * Works only on the stub RecyclerView's scroll offset and row bounds; there is no horizontal
 * orientation.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager (not served by Maven Central): finds and
 * scrolls to rows of the stand-in RecyclerView.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager
{
	public LinearLayoutManager(Context context)
	{
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		if(recyclerView == null)
			return RecyclerView.NO_POSITION;
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for(int i = 0, count = recyclerView.rows.getChildCount(); i < count; i++)
		{
			View row = recyclerView.rows.getChildAt(i);
			if(row.getTop() >= top && row.getBottom() <= bottom)
				return i;
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(final int position)
	{
		if(recyclerView == null)
			return;
		recyclerView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(position >= 0 && position < recyclerView.rows.getChildCount())
					recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
			}
		});
	}
}
