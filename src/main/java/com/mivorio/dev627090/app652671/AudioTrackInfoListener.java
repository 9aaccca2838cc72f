package com.mivorio.dev627090.app652671;

final class AudioTrackInfoListener implements TrackInfoListener
  {
    final Audio178147 owner;

    final AudioItem item;

    AudioTrackInfoListener(Audio178147 activity,
        AudioItem i)
      {
        this.owner = activity;
        this.item = i;
      }

    @Override
    public final void onTrackInfo(TrackInfo info)
      {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown. The fields are set before showDialog(2).
        if (info != null)
          {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
          }
        else
          {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
          }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }
  }
