package com.mivorio.dev627090.app652671;

/**
 * The screen that owns a shared track-info helper (ShowTrackInfoRunnable, MetadataResultListener):
 * Audio178143 and Audio178158.
 */
interface TrackInfoOwner {
	/**
	 * Clears the running lookup and the pending item, then replaces dialog 3 with the info dialog 2
	 * for item. A null or TrackMetadata.empty() metadata shows only the item's title and description.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata);

	/** Keeps the url of a stream whose status could not be read, so it is not fetched again. */
	void setLastBadHtml(String html);
}
