package com.mivorio.dev674155.app695224;

import android.os.AsyncTask;

/**
 * A track-info fetch started by a playlist screen's progress dialog. The screen keeps the running
 * task under this type so that it can cancel it. Each task hands its result to its callback from
 * onPostExecute, on the main thread; a cancelled task calls nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
