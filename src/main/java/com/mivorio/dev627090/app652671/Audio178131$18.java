package com.mivorio.dev627090.app652671;

final class Audio178131$18 implements Runnable {
    final Audio178131 this$0;
    final AudioItem val$item;

    Audio178131$18(Audio178131 audio178131, AudioItem audioItem) {
        this.this$0 = audio178131;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio178131.clearTrackInfo(this.this$0);
        Audio178131.resetPlayback(this.this$0);
        this.this$0.itemPath = this.val$item.path;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.title = "";
        this.this$0.composer = "";
        this.this$0.itemUrl = this.val$item.url;
        Audio178131.updateTrackViews(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
