/*
 * Shows track info built only from the item's own title and description. Before showing it, the
 * runnable closes a dialog and both progress indicators, blanks the other info fields and calls
 * prepareSourceIfEpisodeMissing.
 */
package com.mivorio.dev627090.app652671;

final class TrackInfoFallback implements Runnable {
	final Audio178151 audio;
	final AudioItem item;

	TrackInfoFallback(Audio178151 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
        audio.removeDialog(3);
		audio.dismissPrepareProgress();
		audio.dismissPlayProgress();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareSourceIfEpisodeMissing();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
