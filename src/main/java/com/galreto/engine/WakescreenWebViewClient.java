/*
 * Watches the hidden caching WebView and saves what it loaded. Either form of onReceivedError,
 * newer or older, sets a flag that is never cleared for the life of this client; once it is set,
 * onPageFinished saves nothing. Otherwise onPageFinished wipes and recreates the archive
 * directory, saves the page as a web archive at the path FbnWakescreenActivity reads, and drops
 * the shared cachingWebView.
 */
package com.galreto.engine;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

final class WakescreenWebViewClient extends WebViewClient {
    final Activity activity;
    private boolean m_errorHappened = false;

    WakescreenWebViewClient(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (m_errorHappened) {
            return;
        }

        final String filePath = FbnHelper.getPublicWritablePath() + "/wakescreen_android/ws.mht";
        final File file = new File(filePath);
        final File parentDir = file.getParentFile();

        // Removing the whole parent directory first clears out any older archive, so the saved
        // file replaces it rather than sitting beside stale files.
        FbnHelper.recursiveDelete(parentDir);
        parentDir.mkdirs();

        view.saveWebArchive(filePath);
        Toast.makeText(activity, "Wakescreen cache done!", Toast.LENGTH_SHORT).show();

        FbnWakescreenActivity.cachingWebView = null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        m_errorHappened = true;
        Log.d("FbnWakescreenActivity", "Wakescreen cache error");
        Toast.makeText(activity, "Wakescreen cache error!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        m_errorHappened = true;
        Log.d("FbnWakescreenActivity", "Wakescreen cache error " + errorCode + " " + description);
        Toast.makeText(activity, "Wakescreen cache error!", Toast.LENGTH_LONG).show();
    }
}
