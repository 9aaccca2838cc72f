package com.mivorio.dev627090.app652671;

/**
 * Handles the result for one item. A result goes to the owner with that item; errors other than -3
 * and -1 are dropped.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio178158 owner;
	final AudioItem item;

	MetadataResultListener(Audio178158 audio178158, AudioItem item) {
		this.owner = audio178158;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio178158.access$3000(this.owner, this.item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Keep the response only for error codes -3 and -1.
		switch (error) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
				return;
			default:
				return;
		}
	}

}
