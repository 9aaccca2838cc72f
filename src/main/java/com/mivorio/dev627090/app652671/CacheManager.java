/*
 * Every method takes the same key, the item's URI string, so updates from the player, the
 * downloader and the screens all meet on one entry. setProgressAndStatus changes both values in a
 * single call.
 */
package com.mivorio.dev627090.app652671;

/**
 * The audio cache: one entry per item, keyed by the item's URI string, with its status, play
 * position and cached file. AudioCacheService and AudioCacheMap implement it.
 */
public interface CacheManager {

	/** Told of every status change. */
	public interface StatusListener {
		/**
		 * Receives the key along with the new status, so a single listener can follow every entry.
		 */
		void setStatus(String cacheItemId, CacheItem.CacheState status);
	}

	CacheItem getItem(String cacheItemId);

	/**
	 * The folder the cached files go in. Not named getCacheDir: AudioCacheService is a Context,
	 * whose getCacheDir() returns a File.
	 */
	String getCacheDirectory();

	void setListener(StatusListener listener);

	void setProgress(String cacheItemId, int progress);

	void setProgressAndStatus(String cacheItemId, int progress, CacheItem.CacheState status);

	void setStatus(String cacheItemId, CacheItem.CacheState status);

	/**
	 * The path recorded here, together with setFinished(true), is what hasFile requires.
	 */
	void setPath(String cacheItemId, String path);

	void setFinished(String cacheItemId, boolean finished);

	boolean contains(String cacheItemId);

	/** True when the entry's file is fully downloaded and its path recorded. */
	boolean hasFile(String cacheItemId);

	CacheItem.CacheState getStatus(String cacheItemId);

	String getFilePath(String cacheItemId);

	/** The file name the item's cached file gets. */
	String getCacheName(String cacheItemId);

	/** A path under getCacheDirectory() for the item's cached file. */
	String createFilePath(String cacheItemId);
}
