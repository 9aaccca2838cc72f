/*
 * Receives MetadataFetchTask results for one AudioItem on behalf of Audio178148. Metadata goes to
 * showTrackInfo together with the item this listener was built with. Errors -3 and -1 leave their
 * message in lastBad7Html.
 */
package com.mivorio.dev627090.app652671;

final class Audio178148MetadataListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio178148 outer;

    Audio178148MetadataListener(Audio178148 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String msg, final int err) {
        // Only codes -3 and -1 record the message in lastBad7Html. All other codes are ignored.
        switch (err) {
            case -3:
            case -1:
                outer.lastBad7Html = msg;
            default:
        }
    }

    @Override
    public final void onMetadata(final TrackMetadata tagInfo) {
        outer.showTrackInfo(this.item, tagInfo);
    }
}
