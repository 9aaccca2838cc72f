package com.mivorio.dev627090.app652671;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so a screen keeps whichever one runs in one field and can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
