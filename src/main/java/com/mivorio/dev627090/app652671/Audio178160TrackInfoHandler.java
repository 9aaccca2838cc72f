/*
 * Receives a track-info lookup result for one audio item, fills the parent's track fields from it
 * and the item, then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev627090.app652671;

final class Audio178160TrackInfoHandler implements TrackInfoListener {
	final Audio178160 ocParent;
	final AudioItem ccurentItem;

	Audio178160TrackInfoHandler(final Audio178160 owner, final AudioItem erAudioItem) {
		ocParent = owner;
		ccurentItem = erAudioItem;
	}

	@Override
	public final void onTrackInfo(
			com.mivorio.dev627090.app652671.TrackInfo trackInfo) {
		// Clears dialog 3 and the finished lookup before dialog 2 is shown.
		ocParent.removeDialog(3);
		ocParent.trackInfoTask = null;
		ocParent.pendingTrackItem = null;

		ocParent.trackTitle = ccurentItem.title;
		// A null result still opens the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			ocParent.trackArtist = trackInfo.artist;
			ocParent.trackAlbum = trackInfo.album;
			ocParent.trackYear = trackInfo.year;
		}
		else {
			ocParent.trackArtist = "";
			ocParent.trackAlbum = "";
			ocParent.trackYear = "";
		}
		// The shoutcast field is always blanked and the scroll offset reset to 0.
		ocParent.trackShoutcast = "";
		ocParent.trackDescription = ccurentItem.description;
		ocParent.trackInfoScrollY = 0;

		// Create the dialog
		ocParent.showingTrackInfo = true;
		ocParent.showDialog(2);
	}
}
