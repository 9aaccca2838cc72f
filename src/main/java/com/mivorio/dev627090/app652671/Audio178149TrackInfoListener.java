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
        // A null trackinfo leaves title, artist and album empty. Genre is always cleared.
        // trackInfoLoaded is set before prepareTrackDialog and showDialog(2) run.
        activity.removeDialog(3);
        Audio178149.clearTrackState(activity);
        activity.itemTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackTitle = trackinfo.title;
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackGenre = "";
        activity.itemUrl = item.path;
        Audio178149.refreshTrackDisplay(activity);
        activity.trackInfoLoaded = true;
        Audio178149.prepareTrackDialog(activity);
        activity.showDialog(2);
    }
}
