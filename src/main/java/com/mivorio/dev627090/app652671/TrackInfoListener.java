package com.mivorio.dev627090.app652671;

/**
 * Receives the tags read by {@link AssetTrackInfoTask} or {@link LocalTrackInfoTask}; null when they
 * could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
