/*
 * Runnable that closes dialog 3 of its Audio178161 activity and then shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178161ErrorRunnable implements Runnable {
	final Audio178161 owner;

	Audio178161ErrorRunnable(Audio178161 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the message is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
