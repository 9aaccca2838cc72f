/*
 * Completion callback of a track info lookup for Audio178169, which keeps its lookup in infoTask
 * and gettingTrackInfoItem. Both are cleared, and title and description are set from the item.
 * Artist, album and year are taken from trackInfo or blanked, and then dialog 2 is shown.
 */
package com.mivorio.dev627090.app652671;

final class Audio178169TrackInfoListener implements TrackInfoListener {

	final Audio178169 outer;
	final AudioItem item;

	Audio178169TrackInfoListener(Audio178169 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
  public final void onTrackInfo(TrackInfo trackInfo) {
  	outer.removeDialog(3);
    outer.infoTask = null;
    outer.gettingTrackInfoItem = null;
  	outer.trackInfoTitle = item.title;
   	if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
  	outer.infoTask = null;
    outer.gettingTrackInfoItem = null;
    outer.showDialog(2);
  }

}
