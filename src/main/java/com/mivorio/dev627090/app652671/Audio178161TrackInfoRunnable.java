/*
 * Fallback for a track info lookup that yields nothing for Audio178161. It clears the owner's
 * pending lookup, sets title and description from the item, blanks every other field and opens
 * dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class Audio178161TrackInfoRunnable implements Runnable {
	final Audio178161 owner;
	final AudioItem item;

	Audio178161TrackInfoRunnable(Audio178161 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the info listener, but all info fields are blanked.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
