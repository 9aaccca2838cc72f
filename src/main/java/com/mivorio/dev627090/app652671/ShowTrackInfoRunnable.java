package com.mivorio.dev627090.app652671;

/**
 * Shows track info for item with no metadata: artist, album, year and shoutcast are always
 * blanked, and only the item's title and description are shown. Posted by Audio178143 and
 * Audio178158 when an asset cannot be opened.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(TrackInfoOwner owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// Must run on the UI thread, since it removes and shows dialogs. The owner clears its task
		// and pending item, fills the fields from item alone, scrolls to the top and replaces
		// dialog 3 with dialog 2.
		owner.showTrackInfo(item, null);
	}

	private final TrackInfoOwner owner;
	private final AudioItem     item;
}
