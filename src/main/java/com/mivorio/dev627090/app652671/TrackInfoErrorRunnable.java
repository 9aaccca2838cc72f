package com.mivorio.dev627090.app652671;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. It leaves the progress indicator and the track info
 * fields untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio178145 owner;
    
    TrackInfoErrorRunnable(final Audio178145 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
