/*
 * An immutable record of one status reading, with a shared EMPTY instance meaning that no status
 * was read.
 */
package com.mivorio.dev627090.app652671;

/**
 * A live stream's status as a SHOUTcast v1 server reports it at /7.html.
 */
final class TrackMetadata {
	/**
	 * A parsed status whose numbers are all 0 is still a different object, so only this instance
	 * counts as "no status".
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The shared record for "no status": callers compare it by reference. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
