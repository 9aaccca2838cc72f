package com.mivorio.dev627090.app652671;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. It leaves the progress indicator and the track info
 * fields untouched. Every screen (Audio178145, Audio178151, Audio178158, ...) passes itself as owner.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Activity owner;
    
    TrackInfoErrorRunnable(final Activity owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        // Dialog 3 is removed first, then owner is used as the Context for the toast.
        owner.removeDialog(3);
        Toast.makeText(owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
