/*
 * Fills the activity's info fields for one AudioItem and then shows dialog 2. Title and
 * description come from the item, and artist, album and year come from the track info. It first
 * removes dialog 3 and clears trackInfoTask and pendingItem, so the activity holds no request in
 * flight when the dialog opens.
 */
package com.mivorio.dev627090.app652671;

final class Audio178149TrackInfoListener implements TrackInfoListener {
    final Audio178149 activity;
    final AudioItem item;

    Audio178149TrackInfoListener(Audio178149 audio178149, AudioItem audioitem)
    {
        activity = audio178149;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null trackinfo leaves artist, album and year empty. The stream details are always
        // cleared. showingTrackInfo is set before showDialog(2) runs.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // Resets the stored scroll offset for the dialog that is about to open.
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
