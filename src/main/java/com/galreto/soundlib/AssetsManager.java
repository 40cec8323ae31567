/*
 * Resolves sound file names to AssetFileDescriptor objects from the APK assets or the main
 * expansion zip, chosen by Init and kept in static fields, so Init must run before getAsfdByName.
 * mountObb separately asks the storage service to mount the main .obb file and records success in
 * mountedObb.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class AssetsManager {

	public static final String LOG_TAG_ = "five-bn:AssetsManager";

	public static int _obbVersion = 0;

	public static boolean mountedObb = false;

	public static StoreType _storeType;

	private static AssetManager _am;

	private static ZipResourceFile _expansionFile;

	/**
	 * Only OBB_ZIP opens the expansion zip, with patch version 0; ASSETS and OBB_NATIVE both use
	 * the APK assets. A failed zip open leaves _expansionFile null.
	 */
	public static void Init(Context ctx, StoreType storeType, int ObbVersion) {

		_obbVersion = ObbVersion;
		_storeType = storeType;
		if (storeType == StoreType.OBB_ZIP) {

			try {
				_expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx,
						_obbVersion, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			_am = ctx.getAssets();
		}
	}

	/**
	 * Any exception, including one from a source Init never set up, makes this return null.
	 */
	public static AssetFileDescriptor getAsfdByName(String fileName) {

		AssetFileDescriptor res = null;
		try {
			if (_storeType == StoreType.OBB_ZIP)
				res = _expansionFile.getAssetFileDescriptor(fileName);
			else
				res = _am.openFd(fileName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public static void mountObb(Context ctx, int obbVersion)
	{
		// For version 3 and package p the path is <external storage>/Android/obb/p/main.3.p.obb.
		// mountedObb becomes true only when the callback reports MOUNTED.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/obb/"
				+ ctx.getPackageName()
				+ "/"
				+ "main."
				+ String.valueOf(obbVersion)+ "." + ctx.getPackageName() + ".obb";
		StorageManager sm = (StorageManager) ctx
				.getSystemService(Context.STORAGE_SERVICE);

		Log.d(LOG_TAG_, "mountObb rawPath: " + path);

		if (sm != null) {

			sm.mountObb(path, null, new OnObbStateChangeListener() {

				@Override
				public void onObbStateChange(String path, int state) {
					super.onObbStateChange(path, state);

					Log.d(LOG_TAG_, "mountObb onObbStateChange state: " + state);

					if (state == OnObbStateChangeListener.MOUNTED) {
						Log.d(LOG_TAG_,
								"mountObb onObbStateChange - OBB_ZIP mount: successfully mounted");
						mountedObb = true;
					}
				}
			});
		}
	}

}
