package com.TalmeMex.goodapp;

import android.os.AsyncTask;

/**
 * Base of the metadata tasks. After cancel(...) no callback runs, since AsyncTask then calls
 * onCancelled instead of onPostExecute.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
