package com.mivorio.dev627090.app652671;

final class Audio178160TrackInfoHandler implements TrackInfoListener {
	final Audio178160 ocParent;
	final AudioItem ccurentItem;

	Audio178160TrackInfoHandler(final Audio178160 owner, final AudioItem erAudioItem) {
		ocParent = owner;
		ccurentItem = erAudioItem;
	}

	@Override
	public final void onTrackInfoRetrieved(
			com.mivorio.dev627090.app652671.TrackInfo trackInfo) {
		// Clears dialog 3 and any open track-information dialog before dialog 2 is shown.
		ocParent.removeDialog(3);
		ocParent.dismissTrackInformationDialog();

		ocParent.trackTitle = ccurentItem.title;
		// A null trackInfo blanks artist, album and year, so values from a previous track do not
		// carry over.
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
		ocParent.trackShoutcast = "";
		ocParent.trackDescription = ccurentItem.description;
		ocParent.initListFromTrackInfo();

		// Create the dialog
		ocParent.showingTrackInfo = true;
		ocParent.initTrackInformationDialog();
		ocParent.showDialog(2);
	}
}
