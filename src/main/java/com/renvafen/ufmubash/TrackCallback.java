package com.renvafen.ufmubash;

/**
 * Forwards track lookup results for one list item to the activity.
 */
final class TrackCallback implements TrackLookup.TrackListener {
	final Audio469883 audio;
	final AudioItem item;

	TrackCallback(Audio469883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrack(TrackData track) {
		this.audio.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String station, int errorCode) {
		// A format or connect error records the station as the last bad URL; other codes are ignored.
		switch (errorCode) {
		case TrackLookup.ERROR_FORMAT:
		case TrackLookup.ERROR_CONNECT:
			this.audio.lastBadUrl = station;
		}
	}
}
