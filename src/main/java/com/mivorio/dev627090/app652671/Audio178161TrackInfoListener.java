/*
 * Completes a track info lookup for one AudioItem on Audio178161. It clears the owner's pending
 * lookup fields, fills the owner's trackInfo fields and opens dialog 2. Title and description
 * always come from the item. Artist, album and year come from the TrackInfo when one is given.
 */
package com.mivorio.dev627090.app652671;

final class Audio178161TrackInfoListener implements TrackInfoListener {
	final Audio178161 owner;
	final AudioItem item;

	Audio178161TrackInfoListener(Audio178161 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed and the lookup cleared before the new values are set.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from the previous track are not
		// shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is emptied on both branches, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
