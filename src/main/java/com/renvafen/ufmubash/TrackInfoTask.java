package com.renvafen.ufmubash;

import android.os.AsyncTask;

/**
 * A track info lookup run off the main thread. The activity holds the running one so that
 * cancelling the progress dialog, or destroying the activity, can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
