package com.mivorio.dev627090.app652671;

final class Audio178140$18 implements Runnable {
    final Audio178140 this$0;
    final AudioItem val$item;

    Audio178140$18(Audio178140 audio178140, AudioItem audioItem) {
        this.this$0 = audio178140;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio178140.clearTrackInfo(this.this$0);
        Audio178140.resetPlayback(this.this$0);
        this.this$0.itemPath = this.val$item.path;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.title = "";
        this.this$0.composer = "";
        this.this$0.itemUrl = this.val$item.url;
        Audio178140.updateTrackViews(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
