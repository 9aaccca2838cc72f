/*
 * Runnable for Audio178165 that closes dialog 3 and shows a long unable-to-get-track-info toast.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178165ErrorRunnable implements Runnable {
	final Audio178165 outer;
	
	Audio178165ErrorRunnable(Audio178165 newOuter) {
		this.outer	= newOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}	// class
