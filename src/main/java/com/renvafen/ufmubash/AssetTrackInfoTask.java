package com.renvafen.ufmubash;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its AssetFileDescriptor, which it closes when done.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		// Only the first descriptor is read. This task owns it and closes it on every path,
		// including failure.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The asset is a slice of the package file, so the offset and length are passed on.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return StreamTrackInfoTask.readTrackInfo(retriever);
		}
		catch(RuntimeException e)
		{
			// Unreadable metadata gives a null result; the dialog then shows the item's own info.
			return null;
		}
		finally
		{
			// The retriever is released first, while the descriptor it reads from is still open.
			StreamTrackInfoTask.release(retriever);
			try
			{
				descriptor.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		// trackInfo is null when the metadata could not be read.
		listener.onTrackInfo(trackInfo);
	}
}
