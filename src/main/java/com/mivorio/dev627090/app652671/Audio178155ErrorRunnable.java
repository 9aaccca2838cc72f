/*
 * When run, removes dialog 3 of an Audio178155 and then reports in a long toast that track info
 * could not be fetched.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178155ErrorRunnable implements Runnable {
    final Audio178155 activity;

    Audio178155ErrorRunnable(Audio178155 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
