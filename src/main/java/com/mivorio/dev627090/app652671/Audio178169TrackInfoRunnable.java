/*
 * Fallback for Audio178169 when a lookup gives no track info. It clears infoTask and
 * gettingTrackInfoItem, fills title and description from the item, blanks the rest and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class Audio178169TrackInfoRunnable implements Runnable {

	final Audio178169 outer;
	final AudioItem item;

	Audio178169TrackInfoRunnable(Audio178169 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
  public final void run() {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.gettingTrackInfoItem = null;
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

}
