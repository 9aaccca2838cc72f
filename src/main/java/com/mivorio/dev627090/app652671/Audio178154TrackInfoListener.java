/*
 * Applies a finished tag lookup for one item to an Audio178154. The lookup state is cleared, the
 * track-info fields are filled from the item and the result, the scroll offset goes back to the
 * top, and dialog 2 is opened. showingTrackInfo is set before showDialog(2), so the flag is
 * already true when the dialog is built or prepared.
 */
package com.mivorio.dev627090.app652671;

/**
 * Shows the track info dialog for one item once its lookup completes.
 */
final class Audio178154TrackInfoListener implements TrackInfoListener {
    final Audio178154 audio;
    final AudioItem item;

    Audio178154TrackInfoListener(Audio178154 paramAudio178154, AudioItem paramAudioItem) {
        audio = paramAudio178154;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dismisses dialog 3 and drops the finished lookup task before showing dialog 2.
        audio.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as over, so nothing still points
        // at a task whose work is done.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, but the title and description still
        // come from the item.
        if (paramTrackInfo != null) {
            audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoYear = paramTrackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, because a tag lookup carries no stream data.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // New values always open scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
