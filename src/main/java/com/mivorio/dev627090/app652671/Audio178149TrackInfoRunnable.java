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
        Audio178149.clearTrackState(activity);
        Audio178149.prepareTrackDialog(activity);
        activity.itemTitle = item.title;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.itemUrl = item.path;
        Audio178149.refreshTrackDisplay(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
