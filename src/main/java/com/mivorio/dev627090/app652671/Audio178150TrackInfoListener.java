/*
 * Copies a TrackInfo result for one AudioItem into the track info fields of Audio178150 and opens
 * dialog 2. Progress dialog 3 is removed and trackInfoTask and pendingTrack are cleared before any
 * field is set, so the lookup is marked done whatever the result holds.
 */
package com.mivorio.dev627090.app652671;

final class Audio178150TrackInfoListener implements TrackInfoListener {
	final Audio178150 this$0;
	final AudioItem val$a;

	Audio178150TrackInfoListener(Audio178150 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrack = null;

		this$0.trackInfoTitle = val$a.title;

		// A null result clears artist, album and year to empty strings; the stream section is
		// always cleared.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$a.description;

		// The new info always opens at the top of the scroll view.
		this$0.trackInfoScrollY = 0;

		// All fields are filled before showingTrackInfo is set and dialog 2 is shown.
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
