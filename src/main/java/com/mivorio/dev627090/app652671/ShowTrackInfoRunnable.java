package com.mivorio.dev627090.app652671;

/**
 * Shows track info for item with no metadata: artist, album, year and shoutcast are always
 * blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio178143 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// Must run on the UI thread, since it removes and shows dialogs.
		owner.removeDialog(3);
		owner.hideProgress();

		owner.savePlaylistState();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackList();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}

	private final Audio178143   owner;
	private final AudioItem     item;
}
