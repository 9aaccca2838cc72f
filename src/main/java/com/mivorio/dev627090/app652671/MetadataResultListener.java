package com.mivorio.dev627090.app652671;

/**
 * Relays metadata results for one item to its owner (Audio178143 or Audio178158). A result goes to
 * the owner with that item; errors other than -3 and -1 are dropped.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	MetadataResultListener(TrackInfoOwner owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			owner.setLastBadHtml(html);

			break;
		}
	}

	private final TrackInfoOwner owner;
	private final AudioItem item;
}
