/*
 * Runnable that, when run, removes dialog 3 from the owning Audio178147 and shows a long toast
 * saying track info could not be fetched.
 */
package com.mivorio.dev627090.app652671;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable
  {
    final Audio178147 owner;

    AudioInfoErrorRunnable(Audio178147 activity)
      {
        this.owner = activity;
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
