/*
 * Fetches the device's advertising id off the main thread and passes it on once found.
 * doInBackground asks AdvertisingIdClient for the id using the application context, and only logs
 * any Play Services failure, which leaves the info null. A null info makes getId throw
 * NullPointerException, and that path falls back to Settings.Secure.ANDROID_ID. onPostExecute then
 * runs on the UI thread and hands a non-empty result to FbnNativeActivity.setIDFA and then
 * FbnHelper.reciveIDFAAsync.
 */
package com.galreto.engine.google;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.galreto.engine.FbnHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GetIDFAAsync extends AsyncTask<String, Integer, String> {
    final String TAG = "five-bn:GetIDFAAsync";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String idfa = null;
        Context context = FbnNativeActivity.getActivity().getApplicationContext();
        AdvertisingIdClient.Info adInfo = null;
        try {
            Log.i(TAG,"AdvertisingIdClient.getAdvertisingIdInfo() calling ...");
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play is not installed on this device!");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "There was a recoverable error connecting to Google Play Services!");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Connection to Google Play Services failed!");
            e.printStackTrace();
        }
        // This is reached even after a failed lookup, because the catches above only log; adInfo
        // is still null in that case.
        try {
            idfa = adInfo.getId();

        } catch (NullPointerException e) {
            // No advertising id available: fall back to ANDROID_ID
            Log.i(TAG, "AdvertisingIdInfo is null, using ANDROID_ID for IDFA");
            idfa = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            e.printStackTrace();
        }

        Log.i(TAG,"get async IDFA: "+idfa);
        return idfa;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG,"onPostExcute idfa="+result);
        // An empty id is logged but neither stored nor passed on.
        if( !result.isEmpty() ) {
            FbnNativeActivity.setIDFA(result);
            FbnHelper.reciveIDFAAsync(result);
        }

    }
}
