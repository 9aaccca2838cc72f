package com.mivorio.dev627090.app652671;

/**
 * Fills the owner's track-info fields for item, then replaces dialog 3 with dialog 2.
 */
final class ShowTrackInfoListener implements TrackInfoListener {
    ShowTrackInfoListener(Audio178143 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrack = null;

		// A non-empty tag title replaces the item's title.
		owner.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0)
				? trackInfo.title : item.title;

		// A null trackInfo blanks artist, album and year instead of leaving the previous track's
		// values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		// Set before the dialog shows, so a saved state records that track info is showing.
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}

	private final Audio178143   owner;
	private final AudioItem     item;
}
