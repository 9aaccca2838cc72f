/*
 * States a playlist manager moves through: loading, expanding and saving each have an in-progress
 * state followed by its outcomes.
 */
package com.mivorio.dev627090.app652671;

/** Where a playlist manager stands; its name travels in the STATUS extra and preference. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
