/*
 * Shows the track info dialog using only the item's own title and description. It removes dialog
 * 3, clears the owner's pending task and item, blanks artist, album, year and shoutcast, resets
 * the scroll, then shows dialog 2.
 */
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
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }
  }
