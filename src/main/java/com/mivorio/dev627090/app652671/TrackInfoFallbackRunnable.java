/*
 * Shows track info built from the audio item alone. It dismisses dialog 3 and the progress
 * indicator, fills the title and description from the item, blanks the artist, album, year and
 * shoutcast fields, refreshes the track list and opens dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class TrackInfoFallbackRunnable
        implements Runnable {
    
    final AudioItem item;
    final Audio178145 owner;

    TrackInfoFallbackRunnable(Audio178145 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio178145.hideProgress(owner);
        Audio178145.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio178145.refreshTrackList(owner);

        // Show the track info
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        
    }
}
