/*
 * Receives a MetadataFetchTask outcome for Audio178163 and one AudioItem. Success goes to
 * showTrackInfo with that item, while a failure never reaches the display and can only change
 * lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

/**
 * Takes the result of a metadata lookup for one item and shows it on the activity.
 */
final class Audio178163MetadataListener
implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio178163 activity;

    Audio178163MetadataListener(Audio178163 audio178163, AudioItem audioitem)
    {
        activity = audio178163;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the string in lastBadHtml. Every other code returns and
        // leaves it unchanged.
        switch (i)
        {
        // The default case returns early, so the assignment after the switch is reached only
        // through the -1 and -3 cases.
        default:
            return;

        case -1:
        case -3: 
            break;
        }
        activity.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(com.mivorio.dev627090.app652671.TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }
}
