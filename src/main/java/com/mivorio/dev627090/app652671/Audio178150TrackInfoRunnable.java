/*
 * A Runnable that opens info dialog 2 of Audio178150 for one AudioItem, using only its title and
 * description. Before that it removes dialog 3 and clears trackInfoTask and pendingTrack, so no
 * lookup counts as pending.
 */
package com.mivorio.dev627090.app652671;

final class Audio178150TrackInfoRunnable implements Runnable {
	final Audio178150 this$0;
	final AudioItem val$a;

	Audio178150TrackInfoRunnable(Audio178150 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the track-info listener but with empty metadata.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrack = null;

		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
