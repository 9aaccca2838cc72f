/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class Audio178149ErrorRunnable implements Runnable {
    final Audio178149 activity;

    Audio178149ErrorRunnable(Audio178149 audio178149)
    {
        activity = audio178149;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
