package com.renvafen.ufmubash;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a file track from its URL (a web address or a local path).
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	StreamTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The header map is empty, so no extra request headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTrackInfo(retriever);
		}
		catch(RuntimeException e)
		{
			// Unreadable metadata gives a null result; the dialog then shows the item's own info.
			return null;
		}
		finally
		{
			// Runs on every path, so the retriever is released after a failed read as well.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		// Runs on the main thread; trackInfo is null when the read failed.
		listener.onTrackInfo(trackInfo);
	}

	// Artist, album and year of the retriever's data source.
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	// Since API 29 release() declares IOException.
	static void release(MediaMetadataRetriever retriever)
	{
		// A failed release is ignored, since the metadata has already been read by then.
		try
		{
			retriever.release();
		}
		catch(IOException e)
		{
		}
	}
}
