package com.mivorio.dev627090.app652671;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * blanked so earlier values are not shown.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio178158 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio178158 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio178158.access$5000(this.owner);
		Audio178158.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio178158.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
