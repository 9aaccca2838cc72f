/*
 * Delivers one MetadataFetchTask outcome for a fixed item to Audio178168. Metadata is shown
 * through showTrackInfo with that item, while an error can only update lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

/**
 * One listener per request, tied to the item it was created for.
 */
final class Audio178168MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178168 outer;
    final        AudioItem item;

    Audio178168MetadataListener(Audio178168 audio178168, AudioItem item) {
        outer = audio178168;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessageArg, int error) {
        // Only error codes -3 and -1 keep the message, in lastBadHtml. Every other code is
        // dropped.
        switch (error) {
            // Both branches return, so nothing runs after the switch. A -1 followed by a -3 leaves
            // the second message stored.
            case -3:
            case -1:
                outer.lastBadHtml = errorMessageArg;
                return;
            default:
                return;
        }
    }
}
