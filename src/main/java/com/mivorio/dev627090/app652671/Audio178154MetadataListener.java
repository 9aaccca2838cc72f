/*
 * Connects a MetadataFetchTask to an Audio178154 for one fixed item. A successful fetch passes the
 * metadata, together with that item, to showTrackInfo. A failure can only record its response text
 * on the activity and shows nothing by itself. Each request needs its own listener, because the
 * item is set once at construction.
 */
package com.mivorio.dev627090.app652671;

/**
 * Forwards track info and response callbacks for one audio item to its Audio178154 instance.
 */
final class Audio178154MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178154 audio;
    final AudioItem item;

    Audio178154MetadataListener(Audio178154 paramAudio178154, AudioItem paramAudioItem) {
        audio = paramAudio178154;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackInfo2) {
        audio.showTrackInfo(item, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only response codes -3 and -1 store the response text in lastErrorHtml. All other codes
        // are ignored.
        switch (paramInt) {
        case -3:
        case -1:
            audio.lastErrorHtml = paramString;
            break;

        default:
            break;
        }
    }
}
