/*
 * Runnable for Audio178169 that closes dialog 3 and shows a long unable-to-get-track-info toast.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178169ErrorRunnable implements Runnable {

	final Audio178169 outer;

	Audio178169ErrorRunnable(Audio178169 outer) {
		this.outer = outer;
	}

	@Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
