package com.mivorio.dev627090.app652671;

final class AudioShowInfoRunnable implements Runnable
  {
    final Audio178147 owner;

    AudioShowInfoRunnable(Audio178147 activity,
        AudioItem i)
      {
        this.owner = activity;
        this.item = i;
      }

    final AudioItem item;

    @Override
    public final void run()
      {
        owner.removeDialog(3);
        Audio178147.hideProgress(owner);
        Audio178147.prepareInfo(owner);
        owner.title = this.item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.path = this.item.path;
        Audio178147.refreshDisplay(owner);
        owner.metadataLoaded = true;
        owner.showDialog(2);
      }
  }
