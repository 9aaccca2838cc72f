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
        Audio178147.hideProgress(owner);
        owner.title = this.item.title;
        // A null info blanks artist, album and genre, so values from an earlier track are not
        // shown. The fields are set before refreshDisplay and showDialog(2).
        if (info != null)
          {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
          }
        else
          {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
          }
        owner.comment = "";
        owner.path = this.item.path;
        Audio178147.refreshDisplay(owner);
        owner.metadataLoaded = true;
        Audio178147.prepareInfo(owner);
        owner.showDialog(2);
      }
  }
