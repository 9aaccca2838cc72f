/*
 * Reads four tags once from a retriever whose source the caller set, and keeps them as plain
 * strings.
 */
package com.mivorio.dev627090.app652671;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A field is "" where the file has no such tag.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	/**
	 * Only reads tags; the caller owns the retriever and releases it.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata returns null for an absent tag; that becomes "", so no field is ever
		// null.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
