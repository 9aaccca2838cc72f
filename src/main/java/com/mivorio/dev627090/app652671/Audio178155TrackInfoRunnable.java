/*
 * Completes a track info request on an Audio178155 without a lookup result when run. Dialog 3 is
 * removed and the lookup task and pending track are cleared. The fields are filled from the item,
 * with artist, album, year and shoutcast left empty, and dialog 2 opens scrolled to the top.
 */
package com.mivorio.dev627090.app652671;

final class Audio178155TrackInfoRunnable implements Runnable {
    final Audio178155 activity;

    final AudioItem item;

    Audio178155TrackInfoRunnable(Audio178155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
