/*
 * A Runnable that opens info dialog 2 of Audio178148 for one AudioItem, filled only with that
 * item's title and description. Like the track-info listener, it first removes dialog 3 and clears
 * trackInfoTask and pendingItem, so no lookup is left pending.
 */
package com.mivorio.dev627090.app652671;

final class Audio178148TrackInfoRunnable implements Runnable {
    final Audio178148 outer;
    final AudioItem item;

    Audio178148TrackInfoRunnable(Audio178148 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the info fields from the item's title and description only. Artist, album, year and
        // stream section are left empty before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
