/*
 * Takes the result of a tag lookup for one item and copies it into the track-info fields of an
 * Audio178151, then opens dialog 2 to show them. The title and description always come from the
 * item itself, while artist, album and year come from the lookup or are left empty.
 */
package com.mivorio.dev627090.app652671;

final class Audio178151TrackInfoListener implements TrackInfoListener {
	final Audio178151 audio;
	final AudioItem item;

	Audio178151TrackInfoListener(Audio178151 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the prepare progress are cleared before the track-info dialog is shown.
        audio.removeDialog(3);
		audio.dismissPrepareProgress();
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from the previous track
		// do not show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, whatever the lookup returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareSourceIfEpisodeMissing();
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		audio.showingTrackInfo = true;
		audio.dismissPlayProgress();
		audio.showDialog(2);
	}
}
