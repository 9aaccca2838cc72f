/*
 * Has the same effect as Audio178149TrackInfoListener given null track info. It closes dialog 3
 * and clears the pending request, then fills the info fields from the item alone with artist,
 * album, year and stream details empty, and shows dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class Audio178149TrackInfoRunnable implements Runnable {
    final Audio178149 activity;
    final AudioItem item;

    Audio178149TrackInfoRunnable(Audio178149 audio178149, AudioItem audioitem)
    {
        activity = audio178149;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
