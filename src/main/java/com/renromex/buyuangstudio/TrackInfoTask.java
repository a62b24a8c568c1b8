package com.renromex.buyuangstudio;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch details for the track info dialog. The screen keeps
 * one in trackInfoTask so it can cancel it; a cancelled task never calls its callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
