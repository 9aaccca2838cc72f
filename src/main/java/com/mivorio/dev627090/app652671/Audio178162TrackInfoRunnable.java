/*
 * Runs when Audio178162 has no track info to show for an item. The pending lookup fields are
 * cleared, the trackInfo fields are set from the item alone, and dialog 2 is shown.
 */
package com.mivorio.dev627090.app652671;

final class Audio178162TrackInfoRunnable implements Runnable {

		final Audio178162 owner;
		final AudioItem item;

		Audio178162TrackInfoRunnable(Audio178162 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fallback path: only the item's title and description are shown, and every other
			// field is blanked.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The dialog opens scrolled to the top.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
