package com.galreto.soundlib;

/**
 * Where sounds are read from: APK assets, the OBB expansion zip, or a natively mounted OBB.
 */
public enum StoreType {
	ASSETS, OBB_ZIP, OBB_NATIVE
}
