/*
 * Shows the track-info dialog with only the AudioItem's own title and description. It removes
 * dialog 3, resets the views, clears artist, album, year and shoutcast, refreshes the views and
 * shows dialog 2. Unlike the info listener, it calls updateTrackInfoUi before the fields are
 * filled.
 */
package com.mivorio.dev627090.app652671;

final class Audio178157ResetTask implements Runnable {
    final Audio178157 owner;
    final AudioItem item;

    Audio178157ResetTask(Audio178157 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio178157.resetTrackInfoViews(this.owner);
        Audio178157.updateTrackInfoUi(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        Audio178157 owner = this.owner;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio178157.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
