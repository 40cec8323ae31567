package com.galreto.trickydoors;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.engine.FbnHelper;
import com.galreto.engine.google.FbnFirebase;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.facebook.FbnFacebook;
import com.galreto.flurry.FbnFlurry;
import com.galreto.soundlib.ChannelsJNI;
import com.galreto.soundlib.fbnAndroidSounds;
import com.galreto.videoads.FbnVideoAds;

import java.io.File;

public class MainActivity extends FbnNativeActivity
{
    /////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////////////////////

    private final static String LOG_TAG = "five-bn:java";

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate(), so the static is already filled while
        // FbnNativeActivity.onCreate runs.
        FbnNativeActivity.mActivity = this;

        super.onCreate(savedInstanceState);

        /////////////////////////////////////////////////////////////////////////////////////////
        // Here we place some initialize operations
        /////////////////////////////////////////////////////////////////////////////////////////

        // initialize all necessary
        FbnHelper.init(this);
        // initialize facebook utilities
        FbnFacebook.Init(this);
        // Initialize flurry analytics
        FbnFlurry.Init(this, BuildConfig.FLURRY_APIKEY);
        // initialize firebase utilities
        FbnFirebase.Init(this);
        // initialize adMob plugin
        FbnVideoAds.setActivity(this);
        // initialize sound manager
        fbnAndroidSounds.SetContext(getApplicationContext());
        ChannelsJNI.setContext(getApplicationContext());

        // take the obb version from the expansion file name, default otherwise
        String packageName = getApplicationContext().getPackageName();
        // Used when no expansion file is found in the OBB directory.
        String obbVersion = "10001";
        // listFiles() returns null when the directory does not exist, which the check below
        // handles.
        File[] obbFiles = getApplicationContext().getObbDir().listFiles();
        if (obbFiles != null && obbFiles.length > 0) {
            for (File obbFile : obbFiles) {
                if (obbFile.toString().indexOf(".obb") > 0 && obbFile.toString().lastIndexOf("/main.") >= 0) {
                    String obbName = obbFile.toString();
                    // The version is the part between "/main." (6 characters) and ".<package>".
                    // For example, ".../main.10010.com.galreto.trickydoors.obb" gives "10010". Only
                    // the first main file whose path contains ".obb" is used; patch files are skipped.
                    obbVersion = obbName.substring(obbName.lastIndexOf("/main.") + 6,
                            obbName.lastIndexOf(packageName) - 1);
                    break;
                }
            }
        }

        fbnAndroidSounds.fbnAudioInit(obbVersion, true, 15000);
        // initialize and setup billing
        FBNBillingClient.setMainActivity(this);
        // setMainActivity() is called before the client is created.
        FBNBillingClient.getInstance(getApplication()).create();

        /////////////////////////////////////////////////////////////////////////////////////////

        Log.v(LOG_TAG, "INFO: MainActivity->onCreate");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results go only to FbnFacebook.
        FbnFacebook.GetActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The billing client is destroyed after super.onDestroy().
        FBNBillingClient.getInstance(getApplication()).destroy();
        Log.d(LOG_TAG,"MainActivity: onDestroy()");
    }
}
