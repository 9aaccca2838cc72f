/*
 * Completes a track info request on an Audio178154 without any lookup result when run. Dialog 3
 * and the lookup state are cleared first, the fields are filled from the item alone, and dialog 2
 * is opened.
 */
package com.mivorio.dev627090.app652671;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are set empty.
 */
final class Audio178154TrackInfoRunnable implements Runnable {
    final Audio178154 audio;
    final AudioItem item;

    Audio178154TrackInfoRunnable(Audio178154 paramAudio178154, AudioItem paramAudioItem) {
        audio = paramAudio178154;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The offset is reset so the dialog opens at the top of the new text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
