package com.mivorio.dev627090.app652671;

final class Audio178148$18 implements Runnable {
    final Audio178148 outer;
    final AudioItem item;

    Audio178148$18(Audio178148 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the info fields from the item's title and description only. Artist, album, year and
        // comment are left empty before dialog 2 is shown.
        outer.removeDialog(3);
        Audio178148.access$5000(outer);
        Audio178148.access$5200(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audio178148.access$4800(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
