/*
 * Removes dialog 3 from the owner and shows a long error toast, so post it to the UI thread.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Audio178143 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	private final Audio178143 owner;
}
