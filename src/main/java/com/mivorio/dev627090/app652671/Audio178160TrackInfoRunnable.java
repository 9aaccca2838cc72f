/*
 * Opens dialog 2 for an item with no lookup result. It removes dialog 3, clears the pending task
 * and item, and takes title and description from the item. Artist, album, year and shoutcast stay
 * blank, matching a null result in the track-info handler.
 */
package com.mivorio.dev627090.app652671;

final class Audio178160TrackInfoRunnable implements Runnable {
	final Audio178160 ocParent;
	final AudioItem ccurentItem;

	Audio178160TrackInfoRunnable(final Audio178160 owner, final AudioItem erAudioItem) {
		ocParent = owner;
		ccurentItem = erAudioItem;
	}

	@Override
	public final void run() {
		ocParent.removeDialog(3);
		ocParent.trackInfoTask = null;
		ocParent.pendingTrackItem = null;
		ocParent.trackTitle = ccurentItem.title;
		ocParent.trackArtist = "";
		ocParent.trackAlbum = "";
		ocParent.trackYear = "";
		ocParent.trackShoutcast = "";
		ocParent.trackDescription = ccurentItem.description;
		ocParent.trackInfoScrollY = 0;
		ocParent.showingTrackInfo = true;
		ocParent.showDialog(2);
	}
}
