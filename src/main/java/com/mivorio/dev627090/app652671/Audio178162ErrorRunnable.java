/*
 * Runnable for Audio178162 that closes dialog 3 and shows the unable-to-get-track-info toast,
 * leaving the owner's track info fields unchanged.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178162ErrorRunnable implements Runnable {
		final Audio178162 owner;

		Audio178162ErrorRunnable(Audio178162 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dialog 3 is closed and a long toast is shown. No track-info dialog appears.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
