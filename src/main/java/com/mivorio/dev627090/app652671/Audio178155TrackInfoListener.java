/*
 * Applies a finished tag lookup for one item to an Audio178155. The lookup task and pending track
 * are cleared, the track-info fields are filled from the item and the result, the scroll offset is
 * reset to the top, and dialog 2 is opened once dialog 3 is gone.
 */
package com.mivorio.dev627090.app652671;

final class Audio178155TrackInfoListener implements TrackInfoListener {
    final Audio178155 activity;

    final AudioItem item;

    Audio178155TrackInfoListener(Audio178155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Null info yields empty artist, album and year rather than nulls. The comment is always
     * cleared, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag already holds when the dialog is built or
        // prepared.
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
