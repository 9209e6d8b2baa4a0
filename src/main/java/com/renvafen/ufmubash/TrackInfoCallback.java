package com.renvafen.ufmubash;

/**
 * Takes a track-info lookup result for one AudioItem and shows it on the audio screen. It removes
 * dialog 3 and clears the pending request, fills the screen's track-info fields from the result
 * (empty strings when it is null) plus the item's title and description, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio469883 audio;
	final AudioItem item;

	TrackInfoCallback(Audio469883 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
