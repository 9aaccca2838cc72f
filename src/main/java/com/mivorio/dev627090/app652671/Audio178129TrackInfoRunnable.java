/*
 * Fills the Audio178129 activity's info fields from the item alone, with year, album, artist and
 * stream text blank. It clears the task and pending-item references, resets the scroll offset and
 * then opens dialog 2.
 */
package com.mivorio.dev627090.app652671;

/**
 * Loads the item with empty metadata, as Audio178129TrackInfoListener does for a null result.
 */
final class Audio178129TrackInfoRunnable
implements Runnable {
    final Audio178129 activity;
    final AudioItem item;

    Audio178129TrackInfoRunnable(Audio178129 audio178129, AudioItem audioItem) {
        this.activity = audio178129;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // This uses the same order as the listener: every field, including showingTrackInfo, is
        // set before dialog 2 is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
