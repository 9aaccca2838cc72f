/*
 * Carries a metadata lookup result back to the Audio178129 activity for the item fixed at
 * construction. A success passes that item and the metadata on to showTrackInfo. An error changes
 * nothing in the activity except lastBadHtml, and only for the two codes handled below.
 */
package com.mivorio.dev627090.app652671;

/**
 * Passes fetched metadata for this item back to the activity.
 */
final class Audio178129MetadataListener
implements MetadataFetchTask.ResultListener {
    final Audio178129 activity;
    final AudioItem item;

    Audio178129MetadataListener(Audio178129 audio178129, AudioItem audioItem) {
        this.activity = audio178129;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The item passed on is the one captured in the constructor, not whatever the activity has
        // selected since.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message in lastBadHtml; other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = message;
                break;
            }
            default:
                break;
        }
    }
}
