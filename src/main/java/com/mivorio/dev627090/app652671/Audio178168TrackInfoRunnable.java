/*
 * Fallback for Audio178168 when a lookup yields no track info. It clears currentInfoTask and
 * pendingTrackItem, sets title and description from the item, blanks the other fields, resets
 * scroll and opens dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class Audio178168TrackInfoRunnable implements Runnable {
    final Audio178168 outer;
    final        AudioItem item;

    Audio178168TrackInfoRunnable(Audio178168 audio178168, AudioItem item) {
        outer = audio178168;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
