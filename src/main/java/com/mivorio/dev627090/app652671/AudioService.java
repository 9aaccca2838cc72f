package com.mivorio.dev627090.app652671;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Playback service (skeleton: being written). */
public class AudioService extends Service {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	public enum AudioFocus {
		NoFocus, Focused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
