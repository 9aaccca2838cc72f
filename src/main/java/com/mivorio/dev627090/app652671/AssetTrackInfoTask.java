/*
 * Reads the tags of a packaged asset off the main thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds a TrackInfo. onPostExecute then
 * hands the result, or null, to the listener on the main thread.
 */
package com.mivorio.dev627090.app652671;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset and passes them, or null on failure, to the listener.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private static final String TAG = "AssetTrackInfoTask";

	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used, and the finally block closes it, so the task owns it
		// once executed.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's own bytes inside the file that the
			// descriptor opens.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot read tags", e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "cannot release", e);
			}
			try {
				fd.close();
			} catch (IOException e) {
				Log.w(TAG, "cannot close", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
