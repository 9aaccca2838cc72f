package com.mivorio.dev627090.app652671;

final class Audio178155$17 implements TrackInfoListener {
    final Audio178155 activity;

    final AudioItem item;

    Audio178155$17(Audio178155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Null info yields empty artist, album and genre rather than nulls. The comment is always
     * cleared, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.formatTrackInfo();
        activity.showingTrackInfo = true;
        activity.stopTrackInfoLookup();
        activity.showDialog(2);
    }
}
