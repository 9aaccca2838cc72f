/*
 * Completion callback of a track info lookup for Audio178168. It clears the pending lookup, fills
 * the trackInfo fields from the item and the fetched TrackInfo, and opens dialog 2. Title and
 * description always come from the item. Artist, album and year come from trackInfo when it is
 * non-null.
 */
package com.mivorio.dev627090.app652671;

final class Audio178168TrackInfoListener implements TrackInfoListener {
    final Audio178168 outer;
    final        AudioItem item;

    Audio178168TrackInfoListener(Audio178168 audio178168, AudioItem item) {
        outer = audio178168;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Audio178168 keeps its lookup in currentInfoTask. It and pendingTrackItem are cleared
        // again just before showDialog.
        outer.currentInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings rather than left
        // with an earlier track's values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.currentInfoTask = null;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
