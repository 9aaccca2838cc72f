/*
 * Ends a failed track info request on an Audio178154 when run. The request's dialog is removed
 * first, and the failure is then reported in a long toast built from the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info is unavailable.
 */
final class Audio178154ErrorRunnable implements Runnable {
    final Audio178154 audio;

    Audio178154ErrorRunnable(Audio178154 paramAudio178154) {
        audio = paramAudio178154;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
