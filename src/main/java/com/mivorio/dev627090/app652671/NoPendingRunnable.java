package com.mivorio.dev627090.app652671;

import android.app.Activity;

/** Posted when dialog 3 (getting track info) is prepared with no item to look up: closes it. */
final class NoPendingRunnable implements Runnable {
	private final Activity activity;

	NoPendingRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
	}
}
