/*
 * Backs up game files to Google Play Games saved-game snapshots and restores them, with static
 * entry points for the native side and one instance that owns the Google clients. An upload zips
 * the named files through Zipper, opens or creates a snapshot named by the CRC32 of those names,
 * resolves any conflict, writes the zip bytes and commits them with a cover image. A sign-in that
 * brings a new account creates the snapshots client, downloads every snapshot, unpacks each into
 * the cloud_in folder and hands the combined entries to the native onLoadResult. The cache map
 * marks snapshot operations in flight and IsLoadingInProgress marks a full download; sign-in,
 * sign-out and single-file saves check them first. Init must run before the first getInstance, and
 * the host activity must forward its activity results to GetActivityResult.
 */
package com.galreto.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class FbnCloud {

    private static final String TAG = "five-bn:saved";

    /**
     * Request codes passed to startActivityForResult; GetActivityResult branches on them to tell
     * which flow a result belongs to. Only RC_SIGN_IN and RC_LIST_SAVED_GAMES are started in this
     * class.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;

    /**
     * Upper bound for retryCount in processSnapshotOpenResult: resolutions made at retry counts 0
     * to 2 are re-examined, and one made at 3 ends in a failed task.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    /**
     * Host activity set by Init; used for the sign-in client, UI-thread posting, toasts, file
     * paths and as the scope of activity-bound task listeners, so it must be set before any other
     * call.
     */
    private static Activity _activity = null;
    /**
     * Created lazily by getInstance; stays null if construction throws, and the next getInstance
     * tries again.
     */
    private static FbnCloud INSTANCE = null;

    /**
     * True from the start of LoadAllSnapshots until the download finishes or fails; it blocks a
     * second download and makes SaveFileToCloud skip uploads while files are being restored.
     */
    private static Boolean IsLoadingInProgress = false;

    /**
     * Busy marks keyed by snapshot name, the hex CRC32 for uploads and the snapshot's unique name
     * for downloads; an entry exists while an operation on that snapshot runs. Any entry at all
     * blocks sign-in and sign-out.
     */
    private Map<String, Boolean> cache;

    /**
     * Temp zip folders under the app's external files directory: downloads are staged in /temp/get
     * and uploads in /temp/send, each zip named after its snapshot.
     */
    private final String tempGetPath = "/temp/get";
    private final String tempSendPath = "/temp/send";

    /**
     * Must be called with the host activity before getInstance, because the private constructor
     * builds the sign-in client from it.
     */
    public static void Init(Activity activity) {

        _activity = activity;

    }

    /**
     * Double-checked locking around the lazy constructor; returns null when the constructor
     * throws, so every chained call here depends on a successful first construction.
     */
    public static FbnCloud getInstance () {

        if (INSTANCE == null) {
            synchronized (FbnCloud.class) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new FbnCloud();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }

        return INSTANCE;

    }

    /**
     * Starts the interactive sign-in on the UI thread, but only when no snapshot operation is
     * marked in the cache; otherwise the request is dropped without notice. The outcome arrives
     * through GetActivityResult.
     */
    public static void SignIn() {

        try {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (getInstance().GetCache().isEmpty()) {
                        getInstance().signIn();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Signs out on the UI thread when the cache is empty; while any operation is marked it shows
     * the api_in_progress toast and does nothing else.
     */
    public static void SignOut() {

        try {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (getInstance().GetCache().isEmpty()) {
                        getInstance().signOut();
                    } else {
                        Toast.makeText(_activity, _activity.getString(R.string.api_in_progress), Toast.LENGTH_SHORT).show();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the Play Games snapshot picker titled "Saved Games", without an add button and with
     * deletion allowed.
     */
    public static void ShowSnapshots() {
        FbnCloud.getInstance().showSnapshots("Saved Games", false, true);
    }

    /**
     * Uploads a set of files as one snapshot; unlike SaveFileToCloud it neither checks nor sets a
     * cache mark and ignores IsLoadingInProgress.
     */
    public static void SaveFilesToCloud(String[] filesToSave, String dataPath) {
        FbnCloud.getInstance().UploadFiles(filesToSave, dataPath);
    }

    /**
     * Upload entry point for one file that deduplicates by snapshot name: if the name is already
     * marked, or a full download is running, the call is ignored. The mark is put before
     * UploadFiles starts and is removed when the upload commits or fails, either in uploadSnapshot
     * or in the zip failure listener.
     */
    public static void SaveFileToCloud(String fileName, String dataPath) {

        String[] filesToSave = {fileName};

        // The name is the hex CRC32 of the single file name, the same name UploadFiles derives, so
        // the mark set here is the one uploadSnapshot later removes.
        String name = FbnCloud.getInstance().MakeMD5(filesToSave);

        if (!FbnCloud.getInstance().GetCache().containsKey(name) && !IsLoadingInProgress) {

            Log.d(TAG, "SaveFileToCloud: " + fileName);

            FbnCloud.getInstance().GetCache().put(name, true);

            FbnCloud.getInstance().UploadFiles(filesToSave, dataPath);

        }

    }

    public static void LoadFileFromCloud(String fileName) {

        Log.w(TAG, "LoadFileFromCloud neeed implementation!");

    }

    /**
     * Implemented on the native side. onLoadResult receives the entries returned by
     * Zipper.unpackZip for all downloaded snapshots; onSignIn and onSignOut report connection
     * changes from onConnected and onDisconnected.
     */
    public static native void onLoadResult(String[] arr);
    public static native void onSignIn();
    public static native void onSignOut();

    // Client used to sign in with Google APIs
    private GoogleSignInClient mGoogleSignInClient = null;

    // Client used to interact with Google Snapshots
    private SnapshotsClient mSnapshotsClient = null;

    // The currently signed in account
    private GoogleSignInAccount mSignedInAccount = null;

    /**
     * Returns the live map, not a copy; callers that put or remove entries change the busy state
     * every other method sees.
     */
    public Map<String, Boolean> GetCache() {
        return cache;
    }

    // Hex CRC32 of the concatenated file names
    public String MakeMD5(String[] filenames) {

        // Names are joined without a separator, so order matters and boundaries are lost:
        // {"a","b"} and {"ab"} both hash "ab" and share a snapshot, while {"b","a"} hashes "ba"
        // and gets a different name.
        StringBuilder sb = new StringBuilder();
        for (String s: filenames) {
            sb.append(s);
        }

        final CRC32 checksum = new CRC32();
        checksum.update(sb.toString().getBytes(StandardCharsets.UTF_8));

        // getValue is the unsigned 32-bit checksum held in a long, and toHexString drops leading
        // zeros, so names are 1 to 8 lowercase hex digits.
        return Long.toHexString(checksum.getValue());

    }

    /**
     * Requests the default games sign-in plus the Drive app-folder scope that saved-game snapshots
     * require. The cache starts empty, so sign-in is allowed right after construction.
     */
    private FbnCloud() throws Exception {

        mGoogleSignInClient = GoogleSignIn.getClient(_activity,
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build());

        cache = new ConcurrentHashMap<>();

    }

    /**
     * Waits until SnapshotCoordinator reports the named snapshot closed, then opens it.
     * continueWithTask runs whether or not the wait succeeded, so a failed wait is only logged and
     * the open still happens.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final String filename) {

        return SnapshotCoordinator
                .getInstance()
                .waitForClosed(filename)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.w(TAG,
                                "There was a problem waiting for the snapshot "
                                        + filename + " to close!");

                    }
                }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(
                            Task<Result> task) throws Exception {

                        // Go ahead and open
                        return SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);

                    }
                });

    }

    /**
     * Derives the snapshot name, stages a fresh zip through Zipper and hands the zip bytes to
     * uploadSnapshot; every step is asynchronous, so this method returns before the upload starts.
     */
    public void UploadFiles(final String[] filesToCache, final String dataPath) {

        final String zipName = MakeMD5(filesToCache);

        final String outPath =  _activity.getExternalFilesDir(null) + tempSendPath;
        final String tempZipSave = outPath + "/" + zipName + ".zip";

        // Create out dir for temp file
        File dir = new File(outPath);
        // mkdirs also creates any missing parent folders; its result is not checked.
        if(!dir.exists()) {

            dir.mkdirs();

        }

        // Delete old temp file if exists
        File file = new File(tempZipSave);
        // A leftover zip from an earlier upload of the same file set has this exact path, so it is
        // removed before Zipper writes a new one.
        if (file.exists()) {

            file.delete();

        }

        // Both listeners are bound to the activity, so they run on the main thread and are removed
        // if the activity stops before the zip completes. On success the zip bytes from the task,
        // not the file, are uploaded.
        Zipper.getInstance().zip(filesToCache, tempZipSave, dataPath).addOnCompleteListener(_activity, new OnCompleteListener<byte[]>() {

            @Override
            public void onComplete(Task<byte[]> task) {
                // An unsuccessful task is left to the failure listener below, which releases the
                // cache mark.
                if (task.isSuccessful()) {

                    Log.d(TAG, tempZipSave + " is created!");
                    FbnCloud.getInstance().uploadSnapshot(zipName, task.getResult());

                }
            }
        }).addOnFailureListener(_activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                Log.e(TAG, tempZipSave + " creating is failed!");

                e.printStackTrace();

                // No upload follows, so the busy mark that SaveFileToCloud set is released here.
                cache.remove(zipName);

            }
        });

    }

    /**
     * Writes the snapshot bytes to /temp/get/<snapshotName>.zip and lets Zipper unpack it into the
     * cloud_in folder that LoadAllSnapshots emptied; the returned task carries the extracted
     * entries. If the write fails, a failed task is returned so the caller's completion handler
     * still runs and ends the load.
     */
    public Task<Set<String>> ExtractFilesFromZipData(final String snapshotName, final byte[] zipData) {

        final String dataPath =  _activity.getExternalFilesDir(null) + "/cloud_in";
        final String outPath =  _activity.getExternalFilesDir(null) + tempGetPath;
        final String tempZipSave = outPath + "/" + snapshotName + ".zip";

        // Create out dir for temp file
        File dir = new File(outPath);
        if(!dir.exists()){

            dir.mkdirs();

        }

        // Delete old temp file if exists
        File tempFile = new File(tempZipSave);
        if(tempFile.exists()){
            tempFile.delete();
        }

        // Save temp file
        try (FileOutputStream out = new FileOutputStream(tempZipSave)) {

            out.write(zipData);

            // unpackZip is called after write returns but before the try block closes the stream,
            // which happens once the return value has been computed.
            return Zipper.getInstance().unpackZip(dataPath, tempZipSave);

        } catch (FileNotFoundException e) {

            Log.e(TAG, "Extracting files from " + tempZipSave + "is failed!");

            e.printStackTrace();

        } catch (IOException e) {

            Log.e(TAG, "Extracting files " + tempZipSave + "is failed!");

            e.printStackTrace();

        }

        // A failed task when the temp zip cannot be written.
        return Tasks.forException(new IOException("Can't write " + tempZipSave));

    }

    /**
     * Marks the snapshot busy, opens it once any earlier handle is closed, resolves conflicts with
     * get set to true, reads all bytes and discards the snapshot without committing. A failure
     * before the read falls through to the last continuation, which returns null, so the returned
     * task then succeeds with null rather than failing; the caller removes the cache mark.
     */
    private Task<byte[]> LoadSnapshot(final String snapshotName) {

        cache.put(snapshotName, true);

        // Open the saved game using its name.
        return waitForClosedAndOpen(snapshotName)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.e(TAG, "Error while opening snapshot: " + snapshotName, e);

                    }
                })
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {

                        // getResult throws when the open failed, which fails this step and makes
                        // the next continuation return null.
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        // if there is a conflict, then resolve it.
                        return processSnapshotOpenResult(result, 0, true);

                    }
                })
                .continueWith(new Continuation<Snapshot, byte[]>() {
                    @Override
                    public byte[] then(Task<Snapshot> task) throws Exception {

                        byte[] fileData = null;
                        if (task.isSuccessful()) {

                            Snapshot snapshot = task.getResult();

                            try {

                                // discardAndClose follows the read in both the success and the
                                // IOException branch, so the snapshot is released either way.
                                fileData = snapshot.getSnapshotContents().readFully();

                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);

                                return fileData;

                            } catch (IOException e) {

                                Log.e(TAG, "Can't get bytes from snapshot " + snapshot.getMetadata().getUniqueName());

                                e.printStackTrace();

                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                            }

                        }

                        return fileData;

                    }
                });

    }

    /**
     * Restores every cloud snapshot into cloud_in. Guarded by IsLoadingInProgress; after emptying
     * cloud_in it lists the snapshots, loads each one concurrently, extracts it and collects the
     * extracted entries. onLoadResult fires once, only when every listed snapshot was extracted; a
     * failure clears the flag and ends the run without calling it.
     */
    private void LoadAllSnapshots() {

        if (IsLoadingInProgress) {
            return;
        }

        IsLoadingInProgress = true;

        // Emptying cloud_in removes files from a previous download; only entries directly inside
        // are deleted, and a subfolder that still has contents stays, since File.delete does not
        // remove non-empty folders.
        final String outPath =  _activity.getExternalFilesDir(null) + "/cloud_in";

        // Create out dir for temp file
        File dir = new File(outPath);
        if(!dir.exists()){

            dir.mkdirs();

        } else {

            String[] myFiles = dir.list();
            for(int i = 0; i < myFiles.length; i++) {
                File myFile = new File(dir, myFiles[i]);
                myFile.delete();
            }

        }


        // Call the API to get the list of snapshots
        SnapshotsClient snapshotsClient = mSnapshotsClient;

        // The listing listener has no activity argument, so it is not tied to the activity
        // lifecycle; the per-snapshot listeners inside it are.
        SnapshotCoordinator.getInstance()
                .load(snapshotsClient, true)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task) {

                        // The label lets the empty-listing case leave the if block early after
                        // clearing the flag, skipping the downloads.
                        OnComplete:
                        if (task.isSuccessful()) {

                            AnnotatedData<SnapshotMetadataBuffer> result = task.getResult();
                            SnapshotMetadataBuffer buffer = result.get();
                            // A missing buffer or zero snapshots ends the load here without
                            // calling onLoadResult.
                            if (buffer == null || buffer.getCount() == 0) {

                                IsLoadingInProgress = false;

                                break OnComplete;

                            }

                            // Worked case: with snapshots A and B listed, the set starts as {A,
                            // B}; extracting A leaves {B}, extracting B leaves {}, and
                            // onLoadResult then gets the union of both extractions. If B's load or
                            // extraction fails, B stays in the set and onLoadResult is not called
                            // in this run.
                            final Set<String> downloadedList = new HashSet<>();

                            for (SnapshotMetadata mDatas : buffer) {

                                mDatas.hasChangePending();
                                mDatas.getSnapshotId();
                                mDatas.getUniqueName();
                                mDatas.getLastModifiedTimestamp();
                                mDatas.getOwner();
                                mDatas.getGame();

                                downloadedList.add(mDatas.getUniqueName());

                            }

                            // Collects entries from every extraction; being a set, an entry
                            // produced by two snapshots reaches onLoadResult once.
                            final Set<String> saveFiles = new HashSet<>();

                            for (SnapshotMetadata snapshot : buffer) {

                                // LoadSnapshot yields null bytes instead of failing on open or
                                // read errors, so the else branch below handles those; the failure
                                // listener covers a task that does fail.
                                LoadSnapshot(snapshot.getUniqueName()).addOnCompleteListener(_activity, new OnCompleteListener<byte[]>() {
                                    @Override
                                    public void onComplete(Task<byte[]> task) {

                                        // The mark set by LoadSnapshot is removed before the
                                        // result is checked, so it is released on success and
                                        // failure alike.
                                        cache.remove(snapshot.getUniqueName());

                                        Log.d(TAG, "Cache remove!");

                                        if (task.isSuccessful() && task.getResult() != null) {

                                            FbnCloud.getInstance()
                                                    .ExtractFilesFromZipData(snapshot.getUniqueName(), task.getResult())
                                                    .addOnCompleteListener(_activity, new OnCompleteListener<Set<String>>() {
                                                        @Override
                                                        public void onComplete(Task<Set<String>> task) {

                                                            if (task.isSuccessful() && task.getResult() != null) {

                                                                saveFiles.addAll(task.getResult());

                                                                downloadedList.remove(snapshot.getUniqueName());

                                                                // downloadedList starts with every listed name, and
                                                                // each successful extraction removes one.
                                                                // onLoadResult fires only when the set is empty,
                                                                // meaning every listed snapshot was extracted.
                                                                if (downloadedList.isEmpty()) {

                                                                    Log.d(TAG, "Save files downloaded from cloud!");


                                                                    for (String fileName : saveFiles) {
                                                                        Log.d(TAG, fileName);
                                                                    }

                                                                    onLoadResult(saveFiles.toArray(new String[0]));

                                                                    IsLoadingInProgress = false;

                                                                }

                                                            } else {

                                                                // This snapshot never leaves downloadedList, so
                                                                // the load ends here, as on a load failure.
                                                                IsLoadingInProgress = false;

                                                            }
                                                        }
                                                    });

                                        } else {

                                            Log.e(TAG, "Loading " + snapshot.getUniqueName() + " is failed!");

                                            // Nothing to extract, so downloadedList never empties
                                            // and the load ends here.
                                            IsLoadingInProgress = false;

                                        }

                                    }
                                }).addOnFailureListener(_activity, new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                        Log.e(TAG, "Loading cloud_out is failed!", e);

                                        // Clears every mark, including those of uploads or other
                                        // loads still running.
                                        cache.clear();

                                        IsLoadingInProgress = false;

                                    }
                                });

                            }

                        } else {

                            // handleException may start an interactive sign-in for status code 4;
                            // the flag is cleared so that a later account change can load again.
                            handleException(task.getException(),"There was a problem get list of snapshots!");

                            IsLoadingInProgress = false;

                        }

                    }
                });
    }

    /**
     * Tries to reuse a signed-in account without UI; success goes through onConnected like an
     * interactive sign-in, failure shows a toast and reports disconnection to native code.
     */
    public void signInSilently() {

        Log.d(TAG, "signInSilently()");

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(_activity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {

                            Log.d(TAG, "signInSilently(): success");

                            onConnected(task.getResult());
                        } else {

                            Log.d(TAG, "signInSilently(): failure", task.getException());

                            Toast.makeText(_activity, _activity.getString(R.string.api_exception), Toast.LENGTH_SHORT)
                                    .show();

                            onDisconnected();
                        }
                    }
                });

    }

    /**
     * Same cache guard as SignOut, for callers that reach the instance directly. Success drops the
     * snapshots client and notifies native code; failure is passed to handleException, which logs
     * it and for status code 4 starts a sign-in.
     */
    public void signOut() {

        if (!cache.isEmpty()) {
            Log.d(TAG, "Try signOut but inProgress");
            return;
        }

        Log.d(TAG, "signOut()");

        mGoogleSignInClient.signOut().addOnCompleteListener(_activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {

                            Log.d(TAG, "signOut(): success");

                            onDisconnected();

                        } else {

                            handleException(task.getException(), "signOut() failed!");

                        }

                    }
                });

    }

    /**
     * Launches the Google sign-in screen; the result comes back with RC_SIGN_IN through
     * GetActivityResult, which the host activity must forward.
     */
    public void signIn() {
        Log.d(TAG, "signIn()");

        if (_activity != null) {
            _activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        } else {
            Log.e(TAG, "signIn() Activity is null!");
        }

    }

    /**
     * Dispatch point for results started with the request codes above. Only RC_SIGN_IN acts on the
     * result: getResult throws ApiException on a failed or cancelled sign-in, which leads to
     * onDisconnected and a toast; the other branches only log or read extras.
     */
    public void GetActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {

            Log.d(TAG, "Sign in requestCode");

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                onDisconnected();

                Toast.makeText(_activity, _activity.getString(R.string.api_exception), Toast.LENGTH_SHORT)
                        .show();
            }

        } else if (requestCode == RC_LIST_SAVED_GAMES) {

            Log.d(TAG, "Standart snapshot selection intent a resultCode = " + resultCode);

            if (data != null) {

                if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {

                    SnapshotMetadata snapshotMetadata =
                            data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");

                    Log.d(TAG, "Load snapshot metadata");

                } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {

                }

            }

        } else if (requestCode == RC_SELECT_SNAPSHOT) {

            Log.d(TAG, "Selected a snapshot!");

        } else if (requestCode == RC_LOAD_SNAPSHOT) {

            Log.d(TAG, "Loading a snapshot resultCode = " + resultCode);

        } else if (requestCode == RC_SAVE_SNAPSHOT) {

            Log.d(TAG, "Save a snapshot resultCode = " + resultCode);

        }

    }

    /**
     * Turns an open result into a task of one Snapshot. Without a conflict it returns an already
     * completed task. With one, get selects which side wins, resolveConflict returns a new open
     * result, and the method recurses on it with retryCount plus one; a failed resolveConflict
     * makes getResult throw and fails the task. Trace: calls with retryCount 0, 1 and 2 resolve
     * and re-examine the new result; a call with 3 still resolves, then throws, so the returned
     * task fails even if that resolution succeeded.
     */
    Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCount, final boolean get) {

        if (!result.isConflict()) {

            // There was no conflict, so return the result of the source.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }

        if (get) {
            Log.w(TAG, "Shapshots were conflicted in getting!");
        } else {
            Log.w(TAG, "Shapshots were conflicted in sending!");
        }

        // There was a conflict.  Try resolving it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();

        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Loading keeps the server snapshot, uploading keeps the conflicting one.
        Snapshot resolvedSnapshot;
        if (get) {
            resolvedSnapshot = snapshot;
        } else {
            resolvedSnapshot = conflictSnapshot;
        }

        // Resolve the conflict
        return mSnapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {

                        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1, get);
                        } else {
                            throw new Exception("Could not resolve snapshot conflicts");
                        }

                    }
                });
    }

    /**
     * Opens or creates the snapshot named saveName through the coordinator, without waiting for an
     * earlier handle to close, resolves conflicts with get set to false, writes the zip bytes,
     * sets the cover and description, and commits. Every path after a successful open removes
     * saveName from the cache; a failed open clears the whole cache instead.
     */
    void uploadSnapshot(final String saveName, final byte[] data) {

        // Open the saved game using its name.

        final SnapshotsClient snapshotsClient = mSnapshotsClient;

        SnapshotCoordinator.getInstance()
                .open(snapshotsClient, saveName, true)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {

                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful() && task.getResult() != null) {

                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                            final boolean get = false;

                            // if there is a conflict, then resolve it.
                            FbnCloud.this.processSnapshotOpenResult(result, 0, get).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                    Log.d(TAG, "uploadSnapshot: Can't resolve snapshot conflict!");

                                }
                            }).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                                @Override
                                public void onComplete(Task<Snapshot> task) {
                                    // A failed resolution, a missing snapshot or null data skips
                                    // the write and only removes the cache mark in the else
                                    // branch.
                                    if (task.isSuccessful() && task.getResult() != null && data != null) {

                                        Snapshot snapshot = task.getResult();

                                        snapshot.getSnapshotContents().writeBytes(data);

                                        // The cover is decoded from R.drawable.cover on each
                                        // upload, and the description is saveName, the hex CRC32
                                        // name.
                                        Bitmap cover = BitmapFactory
                                                .decodeResource(
                                                        _activity.getResources(), R.drawable.cover);

                                        SnapshotMetadataChange metadataChange =
                                                new SnapshotMetadataChange.Builder()

                                                        .setCoverImage(cover)
                                                        .setDescription(saveName)
                                                        .build();

                                        SnapshotCoordinator.getInstance()
                                                .commitAndClose(mSnapshotsClient, snapshot, metadataChange)
                                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                    @Override
                                                    public void onComplete(Task<SnapshotMetadata> task) {

                                                        if (task.isSuccessful()) {

                                                            Log.d(TAG, "Snapshot " + task.getResult().getUniqueName() + " saved!");

                                                        } else {

                                                            handleException(task.getException(), "Write snapshot error");

                                                        }

                                                        // Removed whether the commit succeeded or not, so a
                                                        // later SaveFileToCloud for the same file is
                                                        // accepted again.
                                                        cache.remove(saveName);

                                                    }
                                                });

                                    } else {

                                        cache.remove(saveName);

                                    }

                                }
                            });


                        } else {

                            Log.d(TAG, "uploadSnapshot: Error opening shapshot!");

                            cache.clear();
                        }

                    }

                });

    }

    /**
     * Accounts are compared by reference, so a different object for the same user still counts as
     * a change and triggers a new client and a full download. onAccountChanged runs before
     * onSignIn, so the download has been requested by the time native code hears of the sign-in.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {

        Log.d(TAG, "onConnected(): connected to Google APIs");

        if (mSignedInAccount != googleSignInAccount) {

            mSignedInAccount = googleSignInAccount;

            onAccountChanged(googleSignInAccount);
        } else {

            Log.d(TAG, "Update UI");

        }

        onSignIn();

    }

    /**
     * The new SnapshotsClient must be stored before LoadAllSnapshots, which reads mSnapshotsClient
     * for the listing and LoadSnapshot for each open.
     */
    private void onAccountChanged(GoogleSignInAccount googleSignInAccount) {

        Log.d(TAG, "onAccountChanged(): start loading shanpshots");

        mSnapshotsClient = Games.getSnapshotsClient(_activity, googleSignInAccount);

        LoadAllSnapshots();

    }

    /**
     * Drops the snapshots client and tells native code the user is signed out.
     */
    private void onDisconnected() {

        mSnapshotsClient = null;

        onSignOut();
    }

    /**
     * Logs details with the exception message; for an ApiException with status code 4 it also
     * starts the interactive sign-in. Any other exception is only logged.
     */
    private void handleException(Exception exception, String details) {

        int status = 0;

        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();

            if (status == 4) {

                signIn();

            }
        }

        String message = details + " Exception: " + exception.getMessage();

        Log.e(TAG, message);

    }

    /**
     * Requests the Play Games snapshot list intent showing at most 5 snapshots and opens it with
     * RC_LIST_SAVED_GAMES; failures go through handleException. The snapshots client must already
     * be set by an account change.
     */
    void showSnapshots(String title, boolean allowAddButton, boolean allowDelete) {

        SnapshotCoordinator.getInstance()
                .getSelectSnapshotIntent(
                        mSnapshotsClient, title, allowAddButton, allowDelete, 5)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {

                            Intent intent = task.getResult();

                            _activity.startActivityForResult(intent, RC_LIST_SAVED_GAMES);

                        } else {

                            handleException(task.getException(), "Show snapshots error");

                        }

                    }
                });

    }

    private void selectSnapshotItem(int requestCode,
                                    ArrayList<Snapshot> snapshots,
                                    String conflictId,
                                    int index) {

        Log.d(TAG, "Select shapshot item with conflit id");

    }

    private void selectSnapshotItem(int requestCode,
                                    ArrayList<SnapshotMetadata> snapshots) {

        Log.d(TAG, "Select snapshot item");

    }

}
