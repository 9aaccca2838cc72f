/*
 * Fallback for Audio178163 when a lookup gives no track info. The pending lookup is cleared and
 * the fields are filled from the item, so dialog 2 still opens for it.
 */
package com.mivorio.dev627090.app652671;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blanked.
 */
final class Audio178163TrackInfoRunnable
implements Runnable
{
    final AudioItem item;
    final Audio178163 activity;

    Audio178163TrackInfoRunnable(Audio178163 audio178163, AudioItem audioitem)
    {
        activity = audio178163;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so that dialog 2 opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
