/*
 * Derives every cache switch from a single check of the external storage state, so caching and
 * auto-download turn on and off together as storage is mounted or removed.
 */
package com.mivorio.dev627090.app652671;

import android.os.Environment;

/**
 * The cache policy. The app has no settings screen for it: downloaded files are kept and queued
 * items are downloaded whenever the storage they go to is usable.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** True when a finished entry keeps its file. */
	public static boolean isCacheEnabled() {
		return isStorageAvailable();
	}

	/** True when queued items are downloaded without being asked for. */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}

	/** The cache folder is on external storage: true when it is mounted for writing. */
	public static boolean isStorageAvailable() {
		// A read-only mount gives MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
