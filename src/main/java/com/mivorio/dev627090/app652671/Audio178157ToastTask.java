/*
 * Removes dialog 3 and shows a long toast saying the track info is unavailable, using the owner as
 * the toast's context.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178157ToastTask implements Runnable {
    final Audio178157 owner;

    Audio178157ToastTask(Audio178157 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
