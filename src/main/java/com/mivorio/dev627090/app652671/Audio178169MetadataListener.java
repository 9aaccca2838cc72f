/*
 * Adapter between MetadataFetchTask and Audio178169. The parameter named version carries the error
 * code, and only -3 and -1 reach the activity, as lastBadHtml.
 */
package com.mivorio.dev627090.app652671;

/**
 * Listener for a single item; a successful load is handed to the outer activity together with that
 * item.
 */
final class Audio178169MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio178169 outer;
	final AudioItem item;
	
	Audio178169MetadataListener(Audio178169 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
  public final void onMetadata(TrackMetadata trackInfo2) {
  	outer.showTrackInfo(item, trackInfo2);
  }

	@Override
	public final void onError(String error, int version) {
    // Any other code drops the message.
    switch (version) {
      // Only these error codes keep the message
      case -3:
      case -1:
        // Overwrites any message kept from an earlier error.
        outer.lastBadHtml = error;
        break;
      default:
        break;
    }
  }
	
}
