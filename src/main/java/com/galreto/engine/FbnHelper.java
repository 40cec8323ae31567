/*
 * Static bridge between one Android activity and native game code. init stores the activity, its
 * package name and its asset manager in static fields. Many other methods read appActivity, so
 * init must run first. The rest report device facts (API level, model, memory, density, screen
 * size, cutout insets), read and write preferences, resolve storage paths, and open links, mail
 * and dialogs. They also capture screenshots and show or hide a hidden keyboard field, posting UI
 * work through runOnUiThread. Three native methods are declared as entry points into native code.
 */
package com.galreto.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FbnHelper {
    private static final String TAG = "gamecore:java";
    /**
     * getPublicWritablePath joins the external storage root, this segment and packageName.
     */
    private static final String PUBLIC_DATA_PATH = "/Android/data/";
    /**
     * assetManager, appActivity and packageName are written only by init; until then they are null
     * or empty.
     */
    private static AssetManager assetManager = null;
    private static Activity appActivity = null;
    private static String packageName = "";
    private static String IDFA = "";
    /**
     * These path caches start empty; each getter overwrites its cache when the lookup succeeds and
     * otherwise returns the last stored value.
     */
    private static String obbLocationDir = "";
    private static String privateWritablePath = "";
    private static String publicWritablePath = "";
    private static String resourcesLocationDir = "";

    public FbnHelper() {
    }

    /**
     * Calling init again swaps in the new activity for every later call, since all state here is
     * static.
     */
    public static void init(final Activity activity) {

        packageName = activity.getPackageName();
        appActivity = activity;
        assetManager = activity.getAssets();

    }

    private static void saveScreenshot(Bitmap bitmap)
    {
        Log.v(TAG, "Save last screen");

        try
        {
            // Fixed file name under the app's external files directory, and append is false, so
            // each capture truncates and replaces the previous one.
            String path = appActivity.getExternalFilesDir(null).toString() + "/last_screen.jpg";
            File file = new File(path);
            FileOutputStream opStream = new FileOutputStream(file, false);
            // JPEG at quality 100; the stream is flushed and closed only when compress returns
            // without throwing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, opStream);
            opStream.flush();
            opStream.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error: Save last screen");
            e.printStackTrace();
        }
    }

    /**
     * Captures the current window into last_screen.jpg; it returns at once when init has not run
     * or the activity is finishing.
     */
    public static void takeScreenshot()
    {
        Log.v(TAG, "Take last screen");
        try
        {
            if(appActivity == null || appActivity.isFinishing()) {
                return;
            }
            Window window = appActivity.getWindow();
            View decorView = window.getDecorView();

            // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, e.g.
            // before the decor view is laid out; the Throwable catch below turns that into a log
            // line.
            Rect rect = new Rect(0, 0, decorView.getWidth(), decorView.getHeight());

            // PixelCopy exists from API 26; on older devices nothing is captured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                final Bitmap dest = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565);
                PixelCopy.request(window, rect, dest,
                        new PixelCopy.OnPixelCopyFinishedListener()
                        {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                // Runs on the main looper after the asynchronous copy; any result
                                // other than SUCCESS drops the bitmap unsaved.
                                if (copyResult == PixelCopy.SUCCESS)
                                {
                                    saveScreenshot(dest);
                                }
                            }
                        },
                        new Handler(Looper.getMainLooper()));
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Error: Take last screen");
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases the first letter after the start or after whitespace; a non-letter does not use
     * up the flag, so "2nd gen" becomes "2Nd Gen", and "acme x1" becomes "Acme X1". A null or
     * empty input is returned as is.
     */
    private static String capitalize(String str) {
        if(TextUtils.isEmpty(str)){
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * SDK level 33 yields "ANDROID 33"; any exception yields "UNKNOWN".
     */
    public static String getApiVersion(){
        try{
            int apiVersionNum = Build.VERSION.SDK_INT;

            if(apiVersionNum > 0)
                return "ANDROID " + Integer.toString(apiVersionNum);
            else
                return "UNKOWN";
        }catch(Exception ex){
            ex.printStackTrace();
            return "UNKNOWN";
        }
    }

    /**
     * Avoids repeating the maker: model "acme X1" with maker "acme" gives "Acme X1", while maker
     * "acme" with model "X1" gives "Acme X1" too; the prefix test is case-sensitive.
     */
    public static String getDeviceID(){
        try{
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }catch(Exception ex){
            return "UNKNOWN";
        }
    }

    public static String getArchitecture(){
        try{
            return System.getProperty("os.arch");
        }catch(Exception ex){
            return "UNKNOWN";
        }
    }

    /**
     * Total RAM in bytes as a decimal string; before init the null activity throws inside the try,
     * so the result is "UNKNOWN".
     */
    public static String getMemTotal(){
        try{
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) appActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return Long.toString(mi.totalMem);
        }catch(Exception ex){
            return "UNKNOWN";
        }
    }

    /**
     * densityDpi as a string, e.g. "440".
     */
    public static String getPPI(){
        try
        {
            DisplayMetrics metrics = appActivity.getResources().getDisplayMetrics();
            return Integer.toString(metrics.densityDpi);
        }catch(Exception ex){
            return "UNKNOWN";
        }
    }
    /**
     * The density scale factor, densityDpi divided by 160, so 440 dpi gives "2.75".
     */
    public static String getLogicalPPI(){
        try
        {
            DisplayMetrics metrics = appActivity.getResources().getDisplayMetrics();
            return Float.toString(metrics.density);
        }catch(Exception ex){
            return "UNKNOWN";
        }
    }

    public static void TestMethod() {
        Log.i(TAG, "gamecore: test method");
    }

    /**
     * Synchronized on the class together with the setter; reads the application's default
     * preferences and returns "" when the key is missing or init has not run.
     */
    public synchronized static String getSharedPrefValue(final String valueName) {

        String returnValue = "";

        if (appActivity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appActivity.getApplicationContext());
            returnValue = prefs.getString(valueName, "");
        }

        return returnValue;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background;
     * without an activity the call does nothing.
     */
    public synchronized static void setSharedPrefValue(final String valueName, final String value) {

        if (appActivity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appActivity.getApplicationContext());
            prefs.edit().putString(valueName, value).apply();
        }

    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException maps to false, and
     * other errors such as a failing static initializer propagate.
     */
    public static boolean checkClassExistence(final String className) {
        try {
            Class.forName(className);  //loads the class if available
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when startActivity did not throw; false when no app handles the link, the URL
     * cannot be parsed, or init has not run.
     */
    public static boolean openURL(final String url) {

        boolean isSuccess = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            appActivity.startActivity(intent);

            isSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "openURL error");
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Requires init. The id lives in the activity's own preferences, not the default ones used by
     * the shared-pref methods; the first call stores a random UUID and later calls return the same
     * value.
     */
    public static String getTelemetryId() {

        SharedPreferences prefs = appActivity.getPreferences(Context.MODE_PRIVATE);

        final String key = "fbn_telemetry_uuid";

        String uuid = prefs.getString(key, "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(key, uuid).apply();
        }

        return uuid;
    }

    /**
     * The app's internal files directory; with no activity the cached value, initially "", is
     * returned.
     */
    public static String getPrivateWritablePath() {

        try {
            if (appActivity != null) {
                privateWritablePath = appActivity.getFilesDir().getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return privateWritablePath;
    }

    /**
     * Recomputed only while external storage is mounted, e.g.
     * "/storage/emulated/0/Android/data/com.example.game"; before init packageName is "", so the
     * path ends in "/Android/data/".
     */
    public static String getPublicWritablePath() {

        try {
            String extStorageState = Environment.getExternalStorageState();
            if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
                publicWritablePath = Environment.getExternalStorageDirectory() + PUBLIC_DATA_PATH + packageName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return publicWritablePath;
    }

    // Location path for obb files
    public static String getObbLocationPath() {

        // Same caching rule as the other path getters: refreshed when an activity exists, else the
        // last value.
        try {
            if (appActivity != null) {
                obbLocationDir = appActivity.getObbDir().getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obbLocationDir;
    }

    public static String getResourcesLocationDir() {

        try {
            if (appActivity != null) {
                // getPackageResourcePath is the full path of the app's installed package file.
                resourcesLocationDir = appActivity.getPackageResourcePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resourcesLocationDir;
    }

    /**
     * Null until init has run.
     */
    public static AssetManager getAssetManager() {
        return assetManager;
    }

    /**
     * False before init or when there is no active network; otherwise true only if that network
     * reports it is connected.
     */
    public static boolean isNetworkAvailable() {
        if (appActivity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return false;
    }

    /**
     * Implemented in native code; Java only declares these entry points.
     */
    public static native void reciveIDFAAsync(String idfa);

    public static native void stringFromSoftKeyboard(final String text);

    public static native void deleteLastSymbol();

    /**
     * Display.getSize gives the app-usable size, which can exclude system decorations such as the
     * navigation bar, unlike the real metrics used by GetDeviceScreenDiagonal.
     */
    public static int GetScreenHeight() {
        Display display = appActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int GetScreenWidth() {
        Display display = appActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////// MODERN NOTCH SUPPORT ///////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    public static int GetInterfaceSafeAreaLeft(){
        // Cutout insets exist from API 28; on older devices, or with no cutout, the result is 0.
        // When a cutout exists but its left inset is 0, a fixed 25 pixels is returned instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = appActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if(displayCutout != null){
                float leftOffset = displayCutout.getSafeInsetLeft();
                if(leftOffset > 0)
                    return (int)leftOffset;
                else
                    return 25;
            }
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Same rule as the left side: 0 without a cutout or before API 28, 25 when a cutout reports no
     * right inset.
     */
    public static int GetInterfaceSafeAreaRight(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = appActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if(displayCutout != null){
                float rightOffset = displayCutout.getSafeInsetRight();
                if(rightOffset > 0)
                    return (int)rightOffset;
                else
                    return 25;
            }
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Unlike left and right, top and bottom return the raw inset, so a cutout with no top inset
     * gives 0.
     */
    public static int GetInterfaceSafeAreaTop(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = appActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if(displayCutout != null){
                return displayCutout.getSafeInsetTop();
            }
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Raw bottom inset, 0 without a cutout or before API 28.
     */
    public static int GetInterfaceSafeAreaBottom(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = appActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if(displayCutout != null){
                return displayCutout.getSafeInsetBottom();
            }
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Empty string until init has run.
     */
    public static String GetPackageName()
    {
        return packageName;
    }

    /**
     * The HTML body is turned into plain text before sending, so "<b>Hi</b>" arrives as "Hi"; the
     * result is false only when the chooser cannot be started.
     */
    public static boolean SendMail(String subj, String body, String email)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());

        try
        {
            appActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
            return true;
        }
        catch (ActivityNotFoundException ex)
        {
            return false;
        }
    }


    /**
     * Shown on the UI thread of the activity given to init; OK closes it.
     */
    public static void ShowDialog(final String msg, final String title)
    {
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(appActivity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Depth first: children are deleted before their directory, since a directory must be empty to
     * delete; a path that does not exist is ignored.
     */
    public static void recursiveDelete(File fileOrDirectory)
    {
        if (!fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                recursiveDelete(child);
        }
        fileOrDirectory.delete();
        Log.d(TAG, "Deleted file/folder: " + fileOrDirectory.getAbsolutePath());
    }

    /**
     * Diagonal in inches from the real display size in pixels and the dpi on each axis. For
     * example 1080x2340 at 400 dpi gives 2.7 and 5.85 inches, and sqrt(7.29 + 34.2225) is about
     * 6.44. The result is 0 before init or on any exception.
     */
    public static double GetDeviceScreenDiagonal()
    {
        if(appActivity == null) return 0d;

        try
        {
            Display display = appActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);

            double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
            double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);

            return Math.sqrt(x+y);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0d;
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// SOFT KEYBOARD ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    private static String _text;

    /**
     * Stored only; the next showSoftKeyboard puts this text into the new field.
     */
    public static void setText(String text)
    {
        _text = text;
    }

    /**
     * Each call adds a new transparent FbnEditText on the UI thread. The field must be attached
     * before requestFocus and showSoftInput, because a detached view cannot take focus or receive
     * the keyboard. A field that an earlier call left is removed first.
     */
    public static void showSoftKeyboard()
    {
        Log.v(TAG, "Show soft keyboard");

        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FbnEditText editText = new FbnEditText(appActivity);
                InputMethodManager imeManager = (InputMethodManager) appActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Wrap-content, top-aligned, 1-pixel margins and a transparent background keep the
                // field nearly invisible while it can still take focus.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                params.setMargins(1, 1, 1, 1);
                editText.setLayoutParams(params);
                editText.setVisibility(View.VISIBLE);
                editText.setBackgroundColor(0x00000000);

                // addContentView appends after the existing content children, so with one game
                // view the field sits at index 1, the only index checked here and in
                // hideSoftKeyboard.
                View shown = ((ViewGroup) appActivity.findViewById(android.R.id.content)).getChildAt(1);
                if (shown instanceof FbnEditText) ((ViewManager) shown.getParent()).removeView(shown);
                appActivity.addContentView(editText, params);

                // Moves the field above the game view in drawing order so it can receive input.
                editText.bringToFront();
                editText.setText(_text);
                editText.requestFocus();
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which
                // hideSoftKeyboard does.
                imeManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Hides the keyboard on the UI thread even when no field is present, then removes the field
     * only if the view at index 1 is a visible FbnEditText.
     */
    public static void hideSoftKeyboard()
    {
        Log.v(TAG, "Hide soft keyboard");

        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imeManager = (InputMethodManager) appActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                ViewGroup viewGroup = (ViewGroup) appActivity.findViewById(android.R.id.content);
                View view = viewGroup.getChildAt(1);
                // The decor view's window token is used, so hiding works whichever view holds
                // focus.
                imeManager.hideSoftInputFromWindow(appActivity.getWindow().getDecorView().getWindowToken(), 0);

                if(view == null) return;

                try
                {
                    if((view instanceof FbnEditText) && view.getVisibility() == View.VISIBLE)
                    {
                        // Focus is cleared before removal so that nothing in the window stays
                        // focused on a detached field.
                        view.clearFocus();
                        ((ViewManager) view.getParent()).removeView(view);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Does the same job as the activity's own method, but for the activity given to init; a
     * NullPointerException, such as one before init, is caught and logged.
     */
    public static void hideVirtualButton(){

        //for new api versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                appActivity.getWindow().getDecorView().setSystemUiVisibility(    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
                final View decorView = appActivity.getWindow().getDecorView();
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // When the bars reappear and FULLSCREEN is cleared, the full flag
                                // set is applied again to keep the sticky immersive mode.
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
                Log.e(TAG, "hideVirtualButton", exception);
            }
        }
    }

}
