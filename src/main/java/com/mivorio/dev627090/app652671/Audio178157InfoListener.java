/*
 * Fills the owner's track-info fields when track info arrives, then replaces dialog 3 with dialog
 * 2. Title and description come from the AudioItem given at construction. Artist, album and year
 * come from info, or become empty strings when info is null. The shoutcast field is cleared in
 * both cases.
 */
package com.mivorio.dev627090.app652671;

final class Audio178157InfoListener implements TrackInfoListener {
    final Audio178157 owner;
    final AudioItem item;

    Audio178157InfoListener(Audio178157 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio178157.resetTrackInfoViews(this.owner);
        final Audio178157 owner = this.owner;
        owner.trackInfoTitle = this.item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio178157.updateTrackInfoViews(this.owner);
        owner.showingTrackInfo = true;
        Audio178157.updateTrackInfoUi(owner);
        this.owner.showDialog(2);
    }
}
