/*
 * Builds a row view for every adapter item at once and never recycles one. The library's
 * RecyclerView creates and binds holders only for rows on screen and reuses them.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for the support library's RecyclerView (not served by Maven Central): a framework
 * ScrollView holding one vertical row per adapter position, built again on each data change.
 */
public class RecyclerView extends ScrollView
{
	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context)
	{
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(Adapter adapter)
	{
		swapAdapter(adapter, true);
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews)
	{
		if(this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		if(adapter != null)
			adapter.recyclerView = this;
		populate();
	}

	@SuppressWarnings("unchecked")
	void populate()
	{
		rows.removeAllViews();
		if(adapter == null)
			return;
		for(int i = 0, count = adapter.getItemCount(); i < count; i++)
		{
			// The view type is always 0 here; the library asks the adapter's getItemViewType.
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged()
		{
			if(recyclerView != null)
				recyclerView.populate();
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;
	}
}
