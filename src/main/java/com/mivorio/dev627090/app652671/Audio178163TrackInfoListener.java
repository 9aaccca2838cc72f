/*
 * Completion callback of a track info lookup for Audio178163. It ends the pending lookup and
 * copies artist, album and year from the fetched TrackInfo, or blanks them when it is null. It
 * takes title and description from the AudioItem, resets the scroll, marks the info as showing and
 * opens dialog 2. Every field is set before showDialog(2), so the dialog sees a full set of
 * values.
 */
package com.mivorio.dev627090.app652671;

/**
 * Fills the track info fields from fetched data, then shows dialog 2 after removing dialog 3.
 */
final class Audio178163TrackInfoListener
implements TrackInfoListener
{
    final AudioItem item;
    final Audio178163 activity;

    Audio178163TrackInfoListener(Audio178163 audio178163, AudioItem audioitem)
    {
        activity = audio178163;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values left from an earlier
        // track are not shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Title and description always come from the item, never from the fetched info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zero puts the dialog's text back at the top for each new track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
