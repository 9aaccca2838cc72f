/*
 * Passes a fetched metadata result, together with the AudioItem it belongs to, on to
 * Audio178157.onTrackInfoReady.
 */
package com.mivorio.dev627090.app652671;

final class Audio178157MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178157 owner;
    final AudioItem item;

    Audio178157MetadataListener(Audio178157 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio178157.onTrackInfoReady(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in errorText. Every other code does nothing.
        switch(code) {
            case -3:
            case -1:
                owner.errorText = message;
            default:
        }
    }
}
