/*
 * Connects a MetadataFetchTask to an Audio178155 for one item fixed at construction. Results go to
 * onTrackInfoReady together with that item. Errors can only update lastBadHtml and never remove
 * dialog 3 or show anything from here.
 */
package com.mivorio.dev627090.app652671;

/**
 * Forwards metadata fetch results for a single item to the activity.
 */
final class Audio178155MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178155 activity;

    /**
     * The item whose info was requested, paired with every result this listener passes on.
     */
    final AudioItem item;

    Audio178155MetadataListener(Audio178155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.onTrackInfoReady(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep their message
        switch (errorCode) {
            case -3:
            case -1:
                // Any other code drops its message and leaves the previous lastBadHtml
                // unchanged.
                activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
