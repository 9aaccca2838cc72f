package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio178151 audio;

	TrackInfoErrorRunnable(Audio178151 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed first, then audio is used as the Context for the toast.
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
