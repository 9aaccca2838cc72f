/*
 * Forwards a metadata fetch result for one item to the Audio178151 instance: metadata opens its
 * dialog for that item, and some errors keep their message.
 */
package com.mivorio.dev627090.app652671;

final class AudioResultListener implements MetadataFetchTask.ResultListener {
	final Audio178151 audio;
	final AudioItem item;

	AudioResultListener(Audio178151 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
        audio.showDialog(item, trackInfo);
	}

	@Override
	public final void onError(String message, int category) {
		// Only categories -3 and -1 store the message in lastBadHtml; all other categories are
		// dropped.
		switch (category) {
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		}
	}
}
