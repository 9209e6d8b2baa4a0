package com.renvafen.ufmubash;

/**
 * Shows the track-info dialog with only the item's own title and description, blanking artist,
 * album, year and shoutcast, after removing dialog 3 and the pending request. Unlike
 * TrackInfoCallback, it prepares the dialog before filling the fields.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio469883 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio469883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
