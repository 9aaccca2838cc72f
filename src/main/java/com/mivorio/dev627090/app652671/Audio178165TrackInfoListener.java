/*
 * Completion callback of a track info lookup for Audio178165. The pending task and item are
 * cleared, and title and description are taken from the item. Artist, album and year are taken
 * from the fetched TrackInfo, or blanked when there is none. Scroll is then reset, the info is
 * flagged as showing, and dialog 2 is opened.
 */
package com.mivorio.dev627090.app652671;

final class Audio178165TrackInfoListener implements
		TrackInfoListener {
	final Audio178165 outer;
	final AudioItem item;
	
	Audio178165TrackInfoListener(Audio178165 a, AudioItem i) {
		outer	= a;
		item	= i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// removeDialog discards dialog 3 and its saved state.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than left from the
		// previous track.
		if (null != ti) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Emptied on this path whatever ti holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		// All trackInfo fields are assigned before dialog 2 is shown.
		outer.showDialog(2);
	}
}	// class
