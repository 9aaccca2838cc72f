/*
 * Error path for Audio178163 track info. The runnable holds only the activity, so the failure is
 * reported without any reference to the item that was requested.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
final class Audio178163ErrorRunnable
implements Runnable
{
    final Audio178163 activity;

    Audio178163ErrorRunnable(Audio178163 audio178163)
    {
        activity = audio178163;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
