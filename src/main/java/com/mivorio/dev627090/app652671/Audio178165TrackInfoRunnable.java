/*
 * Fallback for Audio178165 when a track info lookup gives nothing. It clears the pending lookup,
 * sets title and description from the item, blanks the rest, resets scroll and shows dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class Audio178165TrackInfoRunnable implements
		java.lang.Runnable {
	final Audio178165 outer;
	final AudioItem item;
	
	Audio178165TrackInfoRunnable(Audio178165 a, AudioItem i) {
		outer	= a;
		item	= i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
}	// class
