/*
 * Displays a saved web archive full screen and keeps that archive filled. tryToShow, called
 * statically, opens this activity when the archive file exists under FbnHelper's public writable
 * path, and otherwise starts a caching pass. cacheWakescreenPage posts work to the UI thread of
 * the activity returned by FbnNativeActivity.getActivity(). That work builds a hidden WebView in
 * the shared static cachingWebView and runs WakescreenCacheTask, which loads a page into the view;
 * WakescreenWebViewClient then saves the archive and clears the field. onCreate shows the existing
 * archive with JavaScript on and then starts a fresh pass, so each showing refreshes the file.
 */
package com.galreto.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.galreto.engine.google.FbnNativeActivity;

import java.io.File;

public class FbnWakescreenActivity extends Activity {
    /**
     * Shared by the three wakescreen classes: set in cacheWakescreenPage, loaded by
     * WakescreenCacheTask, and set back to null by WakescreenWebViewClient after saving.
     */
    static WebView cachingWebView;
    private static final String TAG = "FbnWakescreenActivity";
    /**
     * WakescreenWebViewClient writes to the same relative path, so both places must change
     * together.
     */
    private static final String CACHE_FILE_PATH_PART = "/wakescreen_android/ws.mht";
    private boolean hasFocus = false;
    private boolean showVirtualButton = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            hideVirtualButton();

            final String fileToOpen = FbnHelper.getPublicWritablePath() + CACHE_FILE_PATH_PART;
            // With no archive the screen stays blank and no caching starts from here; tryToShow is
            // where a missing file leads to caching.
            if (!new File(fileToOpen).exists()) {
                Log.d(TAG, "onCreate - wakescreen file archive missing");
                return;
            }

            WebView webView = new WebView(this);
            setContentView(webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file://" + fileToOpen);

            cacheWakescreenPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeIfHasFocus() {
        if (hasFocus) {
            hideVirtualButton();
        }
    }

    protected void hideVirtualButton() {
        if (showVirtualButton) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    private static synchronized void cacheWakescreenPage() {
        Log.d(TAG, "cacheWakescreenPage called");

        try {
            final Activity activity = FbnNativeActivity.getActivity();
            if (activity == null) {
                Log.e(TAG, "cacheWakescreenPage - application activity is null");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view takes the other activity as its context, not this one, and WebViews
                    // must be built on the UI thread, hence runOnUiThread.
                    cachingWebView = new WebView(activity);
                    // The client is attached before the task starts the load, so its
                    // onPageFinished, which saves the archive, sees that load.
                    cachingWebView.setWebViewClient(new WakescreenWebViewClient(activity));
                    new WakescreenCacheTask(activity).execute();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void tryToShow() {
        Log.i(TAG, "tryToShow");

        try {
            Activity activity = FbnNativeActivity.getActivity();
            if (activity == null) {
                Log.e(TAG, "tryToShow - application activity is null");
                return;
            }
            // Without a saved archive, caching starts so that a later call can show it.
            if (new File(FbnHelper.getPublicWritablePath() + CACHE_FILE_PATH_PART).exists()) {
                activity.startActivity(new Intent(activity, FbnWakescreenActivity.class));
            } else {
                cacheWakescreenPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int GetResourceId(final String type, final String name) {
        return 0;
    }
}
