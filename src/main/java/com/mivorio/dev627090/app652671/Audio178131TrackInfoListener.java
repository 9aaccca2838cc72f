/*
 * Applies a tag lookup result to the Audio178131 activity. It removes dialog 3, clears the task
 * and trackInfoItem references, and fills the info fields from the item and the result. It then
 * resets the scroll offset and finally opens dialog 2. A null result still opens the dialog, with
 * artist, album and year blank.
 */
package com.mivorio.dev627090.app652671;

final class Audio178131TrackInfoListener implements TrackInfoListener {
    final Audio178131 this$0;
    final AudioItem val$item;

    Audio178131TrackInfoListener(Audio178131 audio178131, AudioItem audioItem) {
        this.this$0 = audio178131;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Clearing both references first leaves no lookup recorded as running.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The stream section is always blank on this path, whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Dialog 2 opens last.
        this.this$0.showDialog(2);
    }
}
