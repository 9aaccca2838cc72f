/*
 * Relays a metadata lookup for one audio item to its parent screen via showTrackInfo; on error
 * codes -3 and -1 it stores the returned HTML in lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

final class Audio178160MetadataHandler implements MetadataFetchTask.ResultListener {
	final Audio178160 ocParent;
	final AudioItem ccurentItem;
	
	Audio178160MetadataHandler(final Audio178160 ur, final AudioItem erAudioItem) {
		ocParent = ur;
		ccurentItem = erAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata m) {
		ocParent.showTrackInfo(ccurentItem, m);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			ocParent.lastBadHtml = html;

			break;
		default:
			// Any other error code is ignored.
			break;
		}
	}
}
