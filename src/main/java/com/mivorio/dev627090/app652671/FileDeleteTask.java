/*
 * Only paths[0] is used. File.delete reports failure as false rather than throwing, and that
 * includes a missing file or a folder that still has contents.
 */
package com.mivorio.dev627090.app652671;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread, then tells the callback on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
