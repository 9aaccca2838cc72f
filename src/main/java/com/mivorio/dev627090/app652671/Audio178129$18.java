package com.mivorio.dev627090.app652671;

/**
 * Loads the item with empty metadata. Unlike Audio178129$17, the player is refreshed before the
 * path and trackLoaded are set.
 */
final class Audio178129$18
implements Runnable {
    final Audio178129 activity;
    final AudioItem item;

    Audio178129$18(Audio178129 audio178129, AudioItem audioItem) {
        this.activity = audio178129;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio178129.resetTrackState(this.activity);
        Audio178129.refreshPlayer(this.activity);
        this.activity.trackPath = this.item.path;
        this.activity.title = "";
        this.activity.album = "";
        this.activity.artist = "";
        this.activity.extra = "";
        this.activity.trackDuration = this.item.duration;
        Audio178129.updateTrackDisplay(this.activity);
        this.activity.trackLoaded = true;
        this.activity.showDialog(2);
    }
}
