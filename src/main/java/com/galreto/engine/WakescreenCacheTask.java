/*
 * Background step of a caching pass. doInBackground fills three text fields off the UI thread.
 * onPostExecute, back on the UI thread, shows those fields in a toast and loads a fixed web page
 * into FbnWakescreenActivity.cachingWebView, which cacheWakescreenPage must already have set.
 */
package com.galreto.engine;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

final class WakescreenCacheTask extends AsyncTask<Void, Void, Void> {
    final Activity activity;
    private String m_userAdId = "";
    private String m_platform = "";
    private String m_appName = "";

    WakescreenCacheTask(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            m_userAdId = "FAKE_ID";
            m_platform ="";
            m_appName = "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Toast.makeText(activity, "Caching started for " + m_platform + " " + m_appName + " " + m_userAdId, Toast.LENGTH_LONG).show();
        FbnWakescreenActivity.cachingWebView.loadUrl("https://gamestudio.example/game/the-legacy-the-tree-of-might");
    }
}
