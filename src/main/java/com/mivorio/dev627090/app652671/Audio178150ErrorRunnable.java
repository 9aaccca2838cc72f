/*
 * A Runnable that holds one Audio178150. Each run reports that track info could not be fetched,
 * and uses that activity as the toast's context.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178150ErrorRunnable implements Runnable {
	final Audio178150 this$0;

	Audio178150ErrorRunnable(Audio178150 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast; no track fields change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
