/*
 * Runs the failure path for the Audio178129 activity: it removes that activity's dialog 3, then
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178129ErrorRunnable
implements Runnable {
    final Audio178129 activity;

    Audio178129ErrorRunnable(Audio178129 audio178129) {
        this.activity = audio178129;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
