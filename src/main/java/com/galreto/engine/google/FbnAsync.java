/*
 * Background task whose only work is to log the value of FbnNativeActivity.getIDFA() off the UI
 * thread; its pre- and post-execute steps only call the base class.
 */
package com.galreto.engine.google;

import android.os.AsyncTask;
import android.util.Log;

public class FbnAsync extends AsyncTask<Void, Void, Void> {
    final String TAG = "gamestudio: FbnAsync";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "Flurry setUserId =" + FbnNativeActivity.getIDFA());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
