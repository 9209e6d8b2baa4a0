package com.renvafen.ufmubash;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track: its title, and on the current track the player state's icon. A tap
 * plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder>
{
	public interface ItemClickListener
	{
		void onPlaylistItemClick(int position);
	}

	public interface ItemMenuListener
	{
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;

	static class ItemHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final ImageView state;
		// The position last bound to this row.
		int position = RecyclerView.NO_POSITION;

		ItemHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.title);
			state = (ImageView)itemView.findViewById(R.id.state);
		}
	}

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row. Changes to playerState or the current index also need a notify to
		// update the icons.
		notifyDataSetChanged();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ItemHolder holder = new ItemHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reads the position at click time, so a recycled row reports the track it shows
				// now.
				clickListener.onPlaylistItemClick(holder.position);
			}
		});
		// A long press opens this menu; its choices go to the activity's onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Uses the same bound position as a tap, for the same reason.
				menuListener.onCreateItemContextMenu(contextMenu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position)
	{
		holder.position = position;
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Only the current row shows an icon: play while preparing or playing, pause while paused.
		boolean current = position == playlist.getCurrentIndex();
		AudioService.State playerState = playlist.playerState;
		// Any state other than Stopped and Paused shows the play icon.
		if(current && playerState != AudioService.State.Stopped)
		{
			holder.state.setImageResource((playerState == AudioService.State.Paused)?
					R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the icon's space, so the titles stay aligned across rows.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the list shows no rows.
		return (playlist != null)? playlist.size() : 0;
	}
}
