/*
 * Copies the result of a track-info lookup into its owner's display fields, then closes dialog 3
 * and shows dialog 2, which reads those fields.
 */
package com.mivorio.dev627090.app652671;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio178158 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio178158 audio178158, AudioItem item) {
		this.owner = audio178158;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.currentTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, so nothing from an earlier track is
		// shown.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Starts the shown info at its top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
