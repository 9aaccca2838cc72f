package com.mivorio.dev627090.app652671;

/**
 * Loads the item into the activity once track info arrives.
 */
final class Audio178129$17
implements TrackInfoCallback {
    final Audio178129 activity;
    final AudioItem item;

    Audio178129$17(Audio178129 audio178129, AudioItem audioItem) {
        this.activity = audio178129;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after the state is set.
        this.activity.removeDialog(3);
        Audio178129.resetTrackState(this.activity);
        this.activity.trackPath = this.item.path;
        // A null result still loads the track, with a blank title, album and artist.
        if (trackInfo != null) {
            this.activity.title = trackInfo.title;
            this.activity.album = trackInfo.album;
            this.activity.artist = trackInfo.artist;
        } else {
            this.activity.title = "";
            this.activity.album = "";
            this.activity.artist = "";
        }
        this.activity.extra = "";
        this.activity.trackDuration = this.item.duration;
        Audio178129.updateTrackDisplay(this.activity);
        this.activity.trackLoaded = true;
        Audio178129.refreshPlayer(this.activity);
        this.activity.showDialog(2);
    }
}
