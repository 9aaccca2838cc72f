/*
 * Receives the outcome of one MetadataFetchTask for a single AudioItem. Metadata goes to the
 * owner's showTrackInfo together with that item, and an error can at most change the owner's
 * lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

final class Audio178161MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio178161 owner;
	/**
	 * Fixed at construction, so each result is paired with the item the request was made for.
	 */
	final AudioItem item;

	Audio178161MetadataListener(Audio178161 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Passes the metadata to the owner together with the item this listener was created for.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message, in owner.lastBadHtml. Other errors are ignored
		// and do not notify the owner.
		switch (code) {
		// Example: code -1 or -3 overwrites any earlier lastBadHtml; code -2 or 0 leaves it as it
		// was.
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
