/*
 * Copies a tag lookup result into the Audio178129 activity and opens its dialog 2. The task and
 * pending-item references are cleared first, so the activity no longer holds a lookup in progress.
 * The title and description always come from the item, the year, album and artist from the result,
 * and the stream text is always left blank.
 */
package com.mivorio.dev627090.app652671;

/**
 * Loads the item into the activity once track info arrives.
 */
final class Audio178129TrackInfoListener
implements TrackInfoListener {
    final Audio178129 activity;
    final AudioItem item;

    Audio178129TrackInfoListener(Audio178129 audio178129, AudioItem audioItem) {
        this.activity = audio178129;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after the state is set.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still loads the track, with a blank year, album and artist.
        if (trackInfo != null) {
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoArtist = trackInfo.artist;
        } else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 for each new result.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
