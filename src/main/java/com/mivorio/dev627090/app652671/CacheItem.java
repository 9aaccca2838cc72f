/*
 * A mutable record of one cache entry's status, play position and file path, changed field by
 * field by its holders.
 */
package com.mivorio.dev627090.app652671;

/** One entry of the audio cache. */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file is fully downloaded and on disk. */
	public boolean finished;
	/** Play position. */
	public int progress;
	/** The cached file, "" when there is none. */
	public String path = "";

	/** A placeholder entry for when there is no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
