/*
 * First screen at launch: it clears local and system notifications, then decides whether the game
 * can start. If any file in the app's OBB directory with .obb in its name opens for reading, or
 * the storage write permission is already held, it starts the game through an implicit intent
 * built from the package name and finishes itself. Otherwise it asks for the permission;
 * onRequestPermissionsResult starts the game on grant, or shows a dialog that either asks again or
 * ends the process. The system bars stay hidden while the screen is shown.
 */
package com.galreto.engine.google;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galreto.fbn_push_notifications.FBNLocalPush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FbnPermissionsSplash extends AppCompatActivity {
    /**
     * Request codes passed to requestPermissions and mapped to manifest permissions by
     * GetManifestPermission; only the write code is requested and handled in this class.
     */
    public static final int MY_WRITE_EXTERNAL_STORAGE = 1;
    public static final int MY_READ_EXTERNAL_STORAGE = 2;

    /**
     * Latest window focus, updated in onWindowFocusChanged; resumeIfHasFocus hides the bars only
     * while it is true.
     */
    private boolean hasFocus = false;
    /**
     * Always false in this class, so hideVirtualButton never returns early.
     */
    private boolean showVirtualButton = false;
    private static String TAG = "gamestudio: java";
    /**
     * Static, so the text loaded by the first onCreate is reused by later instances. Only the
     * write code gets an entry, and a missing string resource leaves the map empty.
     */
    private static Map<Integer, String> mPermissionDeniedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failures here are only printed so that start-up goes on to the permission check.
        try {
            // clear all local push notification when application start
            FBNLocalPush.Initialize(getApplicationContext());
            FBNLocalPush.ClearAll();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Filled once per process; later instances skip the resource lookup.
            if (mPermissionDeniedText == null) {
                mPermissionDeniedText = new HashMap<>();
                mPermissionDeniedText.put(MY_WRITE_EXTERNAL_STORAGE,
                        getResources().getString(GetResourceId("string", "permission_denied_text")));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        hideVirtualButton();

        // look in the obb dir directly: if an obb file can be opened, start the game
        File[] list = getApplicationContext().getObbDir().listFiles();
        // listFiles gives null when the directory is missing or cannot be read, which skips
        // straight to the permission check.
        if (list != null && list.length > 0) {
            for (File f : list) {
                if (f.toString().indexOf(".obb") > 0) {
                    try {
                        // The reader is closed at once because the open itself is the test; a
                        // failure moves on to the next file.
                        new BufferedReader(new FileReader(f)).close();
                        Log.v(TAG, "WRITE_EXTERNAL_STORAGE granted 1");
                        runGameActivity(this);
                        // Returning here skips the permission check and request below.
                        return;
                    } catch (IOException e) {
                        Log.v(TAG, "WRITE_EXTERNAL_STORAGE NOT GRANTED 1 !!!");
                    }
                }
            }
        }

        Log.v(TAG, "WRITE_EXTERNAL_STORAGE NOT GRANTED 2 !!!");

        // If already granted, for example on a later launch, the game starts straight away;
        // otherwise the answer from the system prompt arrives in onRequestPermissionsResult.
        if (CheckPermission(MY_WRITE_EXTERNAL_STORAGE)) {
            Log.v(TAG, "WRITE_EXTERNAL_STORAGE granted 2");
            try {
                runGameActivity(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestPermission(this, MY_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        hideVirtualButton();
        resumeIfHasFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Bars can reappear while focus is away, for example behind the permission prompt, so they
        // are hidden again on regaining focus.
        this.hasFocus = hasFocus;
        resumeIfHasFocus();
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
            try {
                getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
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
                                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                            decorView.setSystemUiVisibility(
                                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                        }
                                    }
                                });
            } catch (NullPointerException e) {
                Log.e(TAG, "hideVirtualButton", e);
            }
        }
    }

    private int GetResourceId(final String type, final String name) {
        // Looks up a resource by type and name at run time; it returns 0 when no such resource
        // exists, and getString(0) then throws Resources.NotFoundException.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request can deliver empty arrays; those return here without starting the
        // game or showing the dialog, and the screen stays as it is.
        if (permissions == null ||
                permissions.length == 0 ||
                grantResults == null ||
                grantResults.length == 0) {
            Log.e(TAG, "onRequestPermissionsResult collections are empty");
            return;
        }

        Log.d(FbnPermissionsSplash.TAG, "onRequestPermissionsResult " + permissions[0] + " - PERMISSION_GRANTED");

        // Any other request code falls out of the switch and does nothing.
        switch (requestCode) {
            case MY_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted OK
                    Log.v(TAG, "onRequestPermissionsResult finish proxy activity.");
                    try {
                        runGameActivity(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any denial goes to the dialog, which either ends the app or asks again with
                    // the same code.
                    ShowPermissoinDeniedDialogue(requestCode, this);
                }
                return;
            }
        }
    }

    /**
     * Starts whatever activity handles the action "<package>.Game"; for example, a package
     * com.example.app gives com.example.app.Game. It then finishes this screen, so Back does not
     * return to it.
     */
    private static void runGameActivity(Activity self) {
        Intent intent = new Intent();
        intent.setAction(String.format(INTENT_ACTION_PATTERN, self.getPackageName()));
        self.startActivity(intent);
        self.finish();
    }

    private static final String INTENT_ACTION_PATTERN = "%s.Game";

    // Requests the given permission if it is not granted yet
    private void requestPermission(Activity activity, int myPermission) {
        // Unknown codes map to null and do nothing. If the permission is already granted, no
        // request is made and no callback follows.
        String manifest = GetManifestPermission(myPermission);
        if (manifest == null) return;
        if (ActivityCompat.checkSelfPermission(this, manifest)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{manifest},
                    myPermission);
        }
    }

    private boolean CheckPermission(int myPermission) {
        String manifest = GetManifestPermission(myPermission);
        // Unknown codes count as not granted; the check uses the base context.
        if (manifest == null) return false;
        return ActivityCompat.checkSelfPermission(getBaseContext(), manifest) == PackageManager.PERMISSION_GRANTED;
    }

    private void ShowPermissoinDeniedDialogue(final int myPermission, final Activity activity) {
        String PermissoinDeniedString = GetPermissionDeniedText(myPermission);
        // Falls back to fixed English text when the map has no entry for this code.
        if (PermissoinDeniedString == null) PermissoinDeniedString = "Permission denied.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(PermissoinDeniedString);
        // Title and both button labels are string resources looked up by name, so app_name,
        // permission_close_text and permission_tryagain_text must exist for the dialog to build.
        builder.setTitle(activity.getResources().getString(GetResourceId("string", "app_name")));
        // Not cancelable, so the user must press one of the two buttons.
        builder.setCancelable(false);

        builder.setNegativeButton(activity.getResources().getString(GetResourceId("string", "permission_close_text")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(FbnPermissionsSplash.TAG, "ShowPermissoinDeniedDialogue - exit application.");
                        finish();
                        // Ends the whole process right after finishing this screen, rather than
                        // leaving it running with no activity.
                        System.exit(0);
                    }
                });

        builder.setPositiveButton(activity.getResources().getString(GetResourceId("string", "permission_tryagain_text")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String manifest = GetManifestPermission(myPermission);
                        if (manifest == null) return;
                        // Asks again with the same code, so the answer comes back to
                        // onRequestPermissionsResult and the dialog can appear again.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{manifest},
                                myPermission);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private static String GetPermissionDeniedText(int permission) {
        // Reads the static map that onCreate creates; a null result lets the caller fall back to
        // its default text.
        return mPermissionDeniedText.containsKey(permission) ?
                mPermissionDeniedText.get(permission) : null;
    }

    /**
     * Public so other classes can map these codes; any other code gives null, which callers here
     * treat as nothing to request or check.
     */
    public static String GetManifestPermission(int permission) {
        switch (permission) {
            case MY_WRITE_EXTERNAL_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case MY_READ_EXTERNAL_STORAGE:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }
}
