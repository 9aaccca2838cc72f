/*
 * Receives fetched TrackInfo for one audio item and shows it on the owner screen. It dismisses
 * dialog 3 and the progress indicator and takes the title and description from the item. Artist,
 * album and year come from the info, or are blanked when the info is null. It then refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev627090.app652671;

final class TrackInfoLoadedListener
        implements
            TrackInfoListener {
    
    final Audio178145 owner;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio178145 owner,
            AudioItem item
    )
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio178145.hideProgress(owner);
        owner.trackInfoTitle = item.title;
        // A null info gives empty strings rather than nulls for the three fields.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio178145.refreshTrackList(owner);
        owner.showingTrackInfo = true;
        // The views are updated only after every field is set, so they show the new values before
        // the dialog opens.
        Audio178145.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
