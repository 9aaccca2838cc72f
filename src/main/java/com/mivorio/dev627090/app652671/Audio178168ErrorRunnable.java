/*
 * Runnable for Audio178168 that reports a failed track info lookup: dialog 3 is removed and a long
 * toast is shown, and no track info field changes.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178168ErrorRunnable implements Runnable {
    final Audio178168 outer;

    Audio178168ErrorRunnable(Audio178168 audio178168) {
        outer = audio178168;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open
        // behind the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
