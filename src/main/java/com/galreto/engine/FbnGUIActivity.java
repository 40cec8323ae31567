/*
 * Shows a web page full screen. onCreate places one WebView, centered and matching the parent, in
 * a RelativeLayout that becomes the content view. It then enables JavaScript, sets the starting
 * zoom from getScale and loads a fixed page. The Back key ends the activity. hideVirtualButton
 * switches the window to sticky immersive fullscreen and keeps it there by applying the flags
 * again each time the system bars come back.
 */
package com.galreto.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class FbnGUIActivity extends Activity {
    final String TAG = "gamecore: java";
    private EditText et = null;
    private Activity _activity = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        WebView webView = new WebView(this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(webViewParams);
        relativeLayout.addView(webView);
        setContentView(relativeLayout,layoutParams);

        // Wide viewport with overview mode lays the page out at its declared width and starts
        // zoomed out to fit; setInitialScale below then sets the starting zoom in percent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setPadding(0,0,0,0);
        // The scale is read from the default display's metrics at creation only, so a later
        // rotation does not change it.
        webView.setInitialScale(getScale());
        webView.setMinimumWidth(800);
        webView.loadUrl("https://app.gamecore.example/sale/test.html");
        webView.reload();

        Log.v(TAG, "INFO: GUIActivity->onCreate");
    }


    // Initial web view scale in percent: screen height to width ratio
    private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Both sides are doubles before dividing, so there is no integer truncation here:
        // 1080x2340 portrait gives 2.1667 and returns 216, and 1920x1080 landscape gives 0.5625
        // and returns 56.
        double scale = (double) metrics.heightPixels / metrics.widthPixels;
        return (int) (scale * 100d);
    }


    /**
     * Each call installs a new listener on the decor view, replacing any earlier one, so only the
     * latest listener re-applies the flags.
     */
    protected void hideVirtualButton(){

        //for new api versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
                final View decorView = getWindow().getDecorView();
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // The FULLSCREEN bit is clear once the bars reappear, for example
                                // after the user swipes from an edge, and the same flag set is
                                // then applied again.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView.setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }
                            }
                        });
            } catch (NullPointerException exception) {
                // Only a NullPointerException, such as one from a missing window or decor view, is
                // caught; the error is logged and the flags are left as they were.
                Log.e(TAG, "hideVirtualButton", exception);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns false, so the key is not reported as handled;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "GUIActivity: onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "GUIActivity: onResume()");
    }
}
