/*
 * Forwards MetadataFetchTask results for the one AudioItem it was built with to Audio178150.
 * Metadata is shown through showTrackInfo together with that item. The error text is kept in the
 * activity's lastUrl field only on the codes the switch accepts.
 */
package com.mivorio.dev627090.app652671;

final class Audio178150MetadataListener implements MetadataFetchTask.ResultListener {
	final Audio178150 this$0;
	final AudioItem val$a;

	Audio178150MetadataListener(Audio178150 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this$0.showTrackInfo(val$a, trackMetadata);
	}

	@Override
	public final void onError(final String errorText, final int errorNumber) {
		// Only error numbers -3 and -1 keep the text in lastUrl; all others are ignored.
		switch(errorNumber) {
		case -3:
		case -1:
			this$0.lastUrl = errorText;
			break;
		default: break;
		}
	}
}
