/*
 * Run on the parent screen, it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178160TrackInfoFailureRunnable implements Runnable {

	final Audio178160 ocParent;

	Audio178160TrackInfoFailureRunnable(Audio178160 owner) {
		ocParent = owner;
	}

	@Override
	public final void run() {
		ocParent.removeDialog(3);
		Toast.makeText(ocParent, com.mivorio.dev627090.app652671.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
