/*
 * Native host activity for the game, plus static helpers (the methods ending in JNI) for OBB
 * mounting, asset listing and the pictures path. The native library loads when the class is first
 * used. onCreate then fills the static storage manager, asset manager and pictures path that those
 * helpers read, so they depend on onCreate having run. The IDFA value is kept in memory and in
 * shared preferences, fetched once through GetIDFAAsync when absent, and passed to Crashlytics
 * when set. Billing is started by reflection, and only when its class is present.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.ComponentCallbacks2;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galreto.engine.FbnHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class FbnNativeActivity extends NativeActivity implements ComponentCallbacks2 {
    private static final String LOG_TAG = "gamestudio:java";
    /**
     * Returned by getActivity and used by other classes as the host activity; every caller shown
     * here checks it for null first.
     */
    protected static Activity mActivity;
    public static StorageManager strgMgr;
    public static AssetManager assetMgr;
    public static String sMntPath = "";
    /**
     * Set by mountObbJNI and read by getMountedObbPathJNI, so the mount call has to come first for
     * the lookup to name the right file.
     */
    public static String sObbPath = "";
    /**
     * Becomes true on the first OBB state callback whatever the state, failures included, and
     * nothing in this class resets it; it means a callback arrived, not that the mount worked.
     */
    public static boolean mntClbFlag = false;
    private static String _text;
    private static String IDFA = "";

    /**
     * Non-null once a fetch has started, so getIDFA starts at most one GetIDFAAsync even when
     * called again before a value arrives.
     */
    private static GetIDFAAsync _getIDFA = null;

    public static Activity getActivity(){
        return mActivity;
    }

    static {
        // Runs once when the class loads, before any instance exists, so native calls are possible
        // from the first onCreate on.
        try {
            System.loadLibrary("Game");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "INFO: UnsatisfiedLinkError");
            e.printStackTrace();
            if (mActivity != null) {
                mActivity.finish();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs; no memory is released here. Any level not listed falls to default.
        switch (level) {
            // 5
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            // 10
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            // 15
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            // 20
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_UI_HIDDEN");
                break;

            // 40
            // 60
            // 80
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_COMPLETE");
                break;

            default:
                Log.v(LOG_TAG, "INFO: TRIM_MEMORY_DEFAULT");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These statics back the JNI helpers below; until this runs they hold their initial null
        // or empty values.
        strgMgr = (StorageManager) getSystemService(STORAGE_SERVICE);
        assetMgr = getAssets();
        // The external storage root plus the standard Pictures folder name; for example, a root of
        // /storage/emulated/0 gives /storage/emulated/0/Pictures. getAbsPathPicturesJNI returns
        // this value.
        absPathPictures = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;

        hideVirtualButton();

        // crash logging
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Set in code, so crash collection is on for every launch regardless of the manifest
        // default.
        crashlytics.setCrashlyticsCollectionEnabled(true);

        Log.v(LOG_TAG, "FbnNativeActivity->onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "FbnNativeActivity->onStart");
        // Called on every start; once a value is known, it returns the stored one without new
        // work.
        getIDFA();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is logged and reported as not handled, and the base class never receives this
        // key-down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(LOG_TAG, "Back pressed");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void hideVirtualButton() {
        // The immersive-sticky flags need API 19; older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                final View decorView = getWindow().getDecorView();

                decorView
                        .setOnSystemUiVisibilityChangeListener(
                                new View.OnSystemUiVisibilityChangeListener() {
                                    @Override
                                    public void onSystemUiVisibilityChange(int visibility) {
                                        // The flags go back on whenever the fullscreen bit is
                                        // cleared, for example after a swipe shows the bars, so
                                        // the game returns to full screen.
                                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                        {
                                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                        }
                                    }
                                });
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "hideVirtualButton", e);
            }
        }
    }

    public static String getIDFA() {
        // Lookup order: the in-memory value, then the shared preference, then a background fetch.
        // When a fetch is only just started, the in-memory value is normally still empty, so an
        // empty string comes back and callers must ask again later.
        if(!IDFA.isEmpty())
        {
            return IDFA;
        }

        String cached = FbnHelper.getSharedPrefValue("IDFA");
        if(!cached.isEmpty()){
            Log.i(LOG_TAG, "cached IDFA: "+cached);
            IDFA = cached;
        }else{
            if(_getIDFA == null){
                _getIDFA = new GetIDFAAsync();
                _getIDFA.execute();
            }
        }
        return IDFA;
    }

    /**
     * Stores the value in memory and in shared preferences, so later launches read it without a
     * fetch, and tags crash reports with it.
     */
    public static void setIDFA(String _idfa){
        IDFA = _idfa;
        FbnHelper.setSharedPrefValue("IDFA",_idfa);
        FirebaseCrashlytics.getInstance().setUserId(IDFA);
    }

    public static void setText(String text){
        _text = text;
    }

    public static boolean isMountCallbackHappend() { return mntClbFlag;}

    // OBB check and mount config
    /********************************************************************************************/
    public static String getMountedObbPathJNI() {
        // When onCreate has not yet set the storage manager, this returns the text error rather
        // than null. getMountedObbPath itself returns null for a file that is not mounted.
        if (strgMgr == null) {
            Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI storageManager is null");
            return "error";
        }

        sMntPath = strgMgr.getMountedObbPath(sObbPath);
        Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI getMountedObbPath: " + sMntPath);

        return sMntPath;
    }
    /********************************************************************************************/

    public  static void mountObbJNI(final String rawPath) {
        Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI rawPath: " + rawPath);
        // Saved before mounting so getMountedObbPathJNI can look up the same file. Mounting is
        // asynchronous and the result arrives through the listener. With no storage manager,
        // nothing is mounted and mntClbFlag stays false.
        sObbPath = rawPath;
        if (strgMgr != null) {
            // A null key mounts the OBB as unencrypted.
            strgMgr.mountObb(rawPath, null,
                    new OnObbStateChangeListener() {

                        @Override
                        public void onObbStateChange(String path, int state) {
                            super.onObbStateChange(path, state);

                            Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange state: " + state);

                            // Only MOUNTED is logged as success, but the flag below is set for
                            // every state.
                            if (state == OnObbStateChangeListener.MOUNTED) {
                                Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange - OBB mount: successfully mounted");
                            }
                            mntClbFlag = true;
                        }
                    });
        }
    }

    static String[] assetsList = null;

    /**
     * Returns the names directly under the asset path, or null if the list cannot be read; the
     * result is also kept in assetsList. assetMgr must be set by onCreate first.
     */
    public static String[] getListOfAssetsJNI(String ast) {
        // List the files at the given asset path
        try {
            assetsList = assetMgr.list(ast);
            return assetsList;
        }
        catch (IOException ioe)
        {
            Log.v(LOG_TAG, "FbnNativeActivity getListOfAssetsJNI error getting the list of assets for path: " + ast);
            return null;
        }
    }

    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packageInfo = pm.getInstalledApplications(0);
        // Stops at the first exact package-name match among all installed applications.
        for (ApplicationInfo info : packageInfo)
            if (info.packageName.equals(targetPackage))
                return true;

        return false;
    }

    static String absPathPictures = "";

    public static void androidBillingInitialize(String apiKey, boolean debugLog) {
        Log.v(LOG_TAG, "androidBillingInitialize");
        // Checked by name first, so builds without the billing module still run. The class is then
        // loaded, and its static initialize(Activity, String, boolean) is called with a null
        // target.
        if (FbnHelper.checkClassExistence("com.galreto.android_billing.FBNAndroidBilling")) {
            // Needs mActivity; without it only an error is logged and billing is not started.
            if (mActivity != null) {
                try {
                    Class<?> cls = Class.forName("com.galreto.android_billing.FBNAndroidBilling");
                    Method method;
                    method = cls.getMethod("initialize", Activity.class, String.class,boolean.class);
                    method.invoke(null, mActivity, apiKey, debugLog);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(LOG_TAG, "androidBillingInitialize - thisActivity is null");
            }
        } else {
            Log.e(LOG_TAG, "androidBillingInitialize - com.galreto.android_billing.FBNAndroidBilling class does not exist");
        }
    }

    public static String getAbsPathPicturesJNI() { return absPathPictures; }
}
