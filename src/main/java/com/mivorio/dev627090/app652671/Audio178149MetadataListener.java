/*
 * Passes one AudioItem's metadata fetch result to the activity. Metadata goes to showTrackInfo
 * together with the stored item. For error codes -3 and -1 the message is stored in lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev627090.app652671;

final class Audio178149MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio178149 activity;
    final AudioItem item;

    Audio178149MetadataListener(Audio178149 audio178149, AudioItem audioitem)
    {
        activity = audio178149;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
