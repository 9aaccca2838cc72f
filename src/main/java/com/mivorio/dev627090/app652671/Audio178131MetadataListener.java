/*
 * Routes a metadata lookup result to the Audio178131 activity for the item captured at
 * construction. A success goes to showTrackInfo. An error only updates lastBad7Html, and only for
 * the codes handled below.
 */
package com.mivorio.dev627090.app652671;

final class Audio178131MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178131 this$0;
    final AudioItem val$item;

    Audio178131MetadataListener(Audio178131 audio178131, AudioItem audioItem) {
        this.this$0 = audio178131;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // The item passed on is the captured one, not whatever the activity selects later.
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String message, int which) {
        // Only codes -3 and -1 keep the message in lastBad7Html; every other code is dropped
        // without any change of state.
        switch (which) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = message;
                return;
            default:
                return;
        }
    }
}
