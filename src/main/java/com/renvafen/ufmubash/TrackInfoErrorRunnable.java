package com.renvafen.ufmubash;

import android.widget.Toast;

/**
 * Removes dialog 3 on the audio screen and shows a long toast saying track info could not be
 * fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio469883 audio;

	TrackInfoErrorRunnable(Audio469883 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
