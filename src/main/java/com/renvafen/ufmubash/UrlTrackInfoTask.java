package com.renvafen.ufmubash;

/**
 * Looks up a live station's status. The result reaches the listener on the main thread, and not
 * at all once the task is cancelled.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String, TrackLookup>
{
	private final TrackLookup.TrackListener listener;

	UrlTrackInfoTask(TrackLookup.TrackListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackLookup doInBackground(String... urls)
	{
		TrackLookup lookup = new TrackLookup(urls[0]);
		lookup.fetch();
		// The lookup itself is the result, so both its error and its data reach the main thread.
		return lookup;
	}

	@Override
	protected void onPostExecute(TrackLookup lookup)
	{
		lookup.report(listener);
	}
}
