package com.mivorio.dev627090.app652671;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio178158 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio178158 audio178158, AudioItem item) {
		this.owner = audio178158;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio178158.access$5000(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null info still shows the dialog. Artist, album and year are blanked so values from an
		// earlier track do not remain.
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
		Audio178158.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		Audio178158.access$5200(this.owner);
		this.owner.showDialog(2);
	}
}
