/*
 * Passes one MetadataFetchTask outcome for a fixed item to Audio178165. Metadata goes to
 * showTrackInfo with that item, and errors are handled in onError below.
 */
package com.mivorio.dev627090.app652671;

final class Audio178165MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio178165 outer;
	final AudioItem item;
	
	Audio178165MetadataListener(Audio178165 a, AudioItem i) {
		outer	= a;
		item	= i;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}	// onMetadata()

	@Override
	public final void onError(String msg, int rc) {
		// Only codes -3 and -1 keep the message. Any other code leaves lastTrackInfoHtml
		// unchanged.
		switch (rc) {
		case	-3:
		case	-1:
			// A later -1 or -3 error replaces any message stored earlier.
			outer.lastTrackInfoHtml = msg;
			break;
		default:
			break;
		}
	}	// onError()

}	// class
