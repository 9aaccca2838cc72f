/*
 * Wraps the system AudioManager so that one listener object serves both requesting and abandoning
 * focus. The same listener has to reach both calls, because abandonAudioFocus removes the request
 * that was registered with that listener.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.media.AudioManager;

/** Asks the AudioManager for audio focus and gives it back; focus changes go to the listener. */
public class AudioFocusController {
	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	public AudioFocusController(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/** True when the AudioManager grants lasting focus for this stream type. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public void abandonFocus() {
		audioManager.abandonAudioFocus(listener);
	}
}
