/*
 * Wraps the Flurry analytics agent behind static calls. Init keeps the activity and builds the
 * agent with a listener that only logs session start. LogEvent and LogEventParams send nothing
 * until Start has set the shared isRun flag, and Init clears that flag, so Init must come before
 * Start. The preference helpers store and read strings in the activity's private preferences and
 * need Init to have set the activity first.
 */
package com.galreto.flurry;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

public class FbnFlurry {

    private static final String TAG = "five-bn: FbnFlurry";
    private static FlurryAgentListener listener;
    private static Activity appActivity;
    static private boolean isRun;

    public static void Init(final Activity activity, final String FLURRY_APIKEY) {
        appActivity = activity;
        // Events are dropped from here until Start is called.
        isRun = false;

        listener=new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                Log.d(TAG, "FlurryAgent Session started");

            }
        };

        // An empty key skips building the agent; a null key throws here instead.
        if (!FLURRY_APIKEY.isEmpty()) {
            try{
                new FlurryAgent
                        .Builder()
                        .withIncludeBackgroundSessionsInMetrics(true)
                        .withLogEnabled(false)
                        .withListener(listener)
                        .build(appActivity, FLURRY_APIKEY);
            }catch (Exception e){
                Log.e(TAG, "FlurryAgent.Builder exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Both arguments are ignored; this only enables event sending.
     */
    public static void Start(String _idfa, String name){
        isRun = true;
    }

    public static void SetUserId(String _idfa){
        FlurryAgent.setUserId(_idfa);
    }
    public static void LogEvent(String nameEvent){
        if (isRun)
            FlurryAgent.logEvent(nameEvent);
    }
    public static void setUserID(String _idfa){
        FlurryAgent.setUserId(_idfa);
    }
    public static void LogEventParams(String nameEvent, String params){
        if (isRun) {
            Map<String, String > parameters = new HashMap<>();
            // Split takes a regex, hence the escaped pipe. "a|1|b|2|c" yields {a=1, b=2}: the
            // trailing key with no value is dropped, and a repeated key keeps its last value.
            String [] parts = params.split("\\|");
            for (int i=0; i < parts.length;i++)
            {
                String name = parts[i];
                if (++i < parts.length)
                    parameters.put(name, parts[i]);
            }
            // Log event with parameters
            FlurryAgent.logEvent(nameEvent, parameters);
        }
    }

    private static void SaveApiKeyToPreferences(final String apiKeyName, final String apiKey){
        appActivity.getPreferences(Activity.MODE_PRIVATE).edit().putString(apiKeyName, apiKey).apply();
    }
    private static String GetApiKeyFromPreferences(final String apiKeyName){
        return appActivity.getPreferences(Activity.MODE_PRIVATE).getString(apiKeyName, "");
    }
    public static native String GetApiKeyName();
}
