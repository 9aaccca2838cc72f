package com.mivorio.dev627090.app652671;

/**
 * Relays metadata results for one item to its owner.
 */
final class MetadataResultListener implements ResultListener {
    MetadataResultListener(Audio178143 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void a(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void a(String html, int error) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;

			break;
		}
	}

	private final Audio178143 owner;
	private final AudioItem item;
}
