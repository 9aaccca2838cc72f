/*
 * Completion callback of a track info lookup for Audio178162. The pending task and item are
 * cleared, title and description are taken from the AudioItem, and artist, album and year are
 * taken from the fetched TrackInfo or blanked. Scroll is then reset and dialog 2 is opened.
 */
package com.mivorio.dev627090.app652671;

final class Audio178162TrackInfoListener implements TrackInfoListener {

		final Audio178162 owner;
		final AudioItem item;

		Audio178162TrackInfoListener(Audio178162 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 and the progress indicator are cleared before dialog 2 is shown.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Cleared whether or not trackInfo is null.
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
