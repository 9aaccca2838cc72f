/*
 * Routes the outcome of one MetadataFetchTask for a fixed AudioItem to Audio178162. Success calls
 * showShoutcastTrackInfo with that item, and an error can only set lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

final class Audio178162MetadataListener implements MetadataFetchTask.ResultListener {
		final Audio178162 owner;
		final AudioItem item;

		Audio178162MetadataListener(Audio178162 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata trackInfo2) {
			// Results are passed straight to the owner to display.
			owner.showShoutcastTrackInfo(item, trackInfo2);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Only codes -3 and -1 keep the message as lastBadHtml. Other errors are ignored.
			switch (errorCode) {
			case -3:
				// fall through
			case -1:
				// A later -1 or -3 error overwrites any message stored by an earlier one.
				owner.lastBadHtml = message;
				break;
			default:
				break;
			}
		}
	}
