/*
 * Runs the failure path for the Audio178140 activity: it removes that activity's dialog 3, then
 * shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178140ErrorRunnable implements Runnable {
    final Audio178140 this$0;

    Audio178140ErrorRunnable(Audio178140 audio178140) {
        this.this$0 = audio178140;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
