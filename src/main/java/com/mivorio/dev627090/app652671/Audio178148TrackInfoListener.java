/*
 * Copies a TrackInfo result for one AudioItem into the track info fields of Audio178148 and then
 * opens dialog 2. Progress dialog 3 is removed and trackInfoTask and pendingItem are cleared
 * first, so the lookup counts as finished even when the result is null.
 */
package com.mivorio.dev627090.app652671;

final class Audio178148TrackInfoListener implements TrackInfoListener {
    final Audio178148 outer;
    final AudioItem item;

    Audio178148TrackInfoListener(Audio178148 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo tagInfo) {
        // All info fields are set before showDialog(2). A null tagInfo gives empty artist, album
        // and year, and the stream section is always emptied.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        if (tagInfo != null) {
            outer.trackInfoArtist = tagInfo.artist;
            outer.trackInfoAlbum = tagInfo.album;
            outer.trackInfoYear = tagInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // New info opens scrolled to the top, not at a scroll offset left over from an earlier
        // dialog.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
