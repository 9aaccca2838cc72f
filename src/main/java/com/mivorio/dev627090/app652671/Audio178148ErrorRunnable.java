/*
 * A Runnable that ends a failed track-info lookup on the held Audio178148. It removes dialog 3 and
 * shows a long toast, and changes no track fields.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178148ErrorRunnable implements Runnable {
    final Audio178148 outer;

    Audio178148ErrorRunnable(Audio178148 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 2 is not shown here.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
