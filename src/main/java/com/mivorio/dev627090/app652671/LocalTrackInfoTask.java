/*
 * Reads a track's tags off the calling thread. doInBackground hands the string to
 * MediaMetadataRetriever in the form its scheme needs, builds a TrackInfo from the retriever, and
 * releases the retriever on every path. onPostExecute then passes the result, or null on failure,
 * to the listener.
 */
package com.mivorio.dev627090.app652671;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a path, a file:// uri or an http(s):// uri. Passes
 * them, or null on failure, to the listener.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private static final String TAG = "LocalTrackInfoTask";

	private final TrackInfoListener listener;

	LocalTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first argument is used.
		String uri = uris[0];
		String scheme = Uri.parse(uri).getScheme();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if ("http".equals(scheme) || "https".equals(scheme)) {
				// Network sources take the overload with a headers map; the empty map adds no
				// request headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else if ("file".equals(scheme)) {
				retriever.setDataSource(Uri.parse(uri).getPath());
			} else {
				// Any other string, including a plain path with no scheme, is passed unchanged.
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot read tags of " + uri, e);
			return null;
		} finally {
			try {
				// Runs after TrackInfo has read from the retriever, whether or not that succeeded.
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "cannot release", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
