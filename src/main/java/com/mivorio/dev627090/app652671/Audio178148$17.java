package com.mivorio.dev627090.app652671;

final class Audio178148$17 implements TrackInfoCallback {
    final Audio178148 outer;
    final AudioItem item;

    Audio178148$17(Audio178148 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo tagInfo) {
        // All info fields are set before showDialog(2). A null tagInfo gives empty artist, album
        // and year, and the comment is always emptied.
        outer.removeDialog(3);
        Audio178148.access$5000(outer);
        outer.infoTitle = this.item.title;
        if (tagInfo != null) {
            outer.infoArtist = tagInfo.artist;
            outer.infoAlbum = tagInfo.album;
            outer.infoYear = tagInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audio178148.access$4800(outer);
        outer.trackInfoReady = true;
        Audio178148.access$5200(outer);
        outer.showDialog(2);
    }
}
