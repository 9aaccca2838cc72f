package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio178158 owner;

	TrackInfoErrorRunnable(Audio178158 audio178158) {
		this.owner = audio178158;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
