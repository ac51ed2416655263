package com.LorreZo.CantodeFemeapraEsquentar;

import android.os.AsyncTask;

/**
 * A track info fetch that runs off the main thread and can be cancelled while the progress
 * dialog shows.
 */
abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
