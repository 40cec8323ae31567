/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which was
 * never published to a registry: a small working replacement, see README.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb, and patch.<patchVersion>.<package>.obb for a patch
     * version above 0, from the context's OBB folder. Returns null when neither file exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = ctx.getObbDir();
        ZipResourceFile zip = null;
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (main.isFile()) {
            zip = new ZipResourceFile(main);
        }
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (patchVersion > 0 && patch.isFile()) {
            if (zip == null) {
                zip = new ZipResourceFile(patch);
            } else {
                zip.addPatchFile(patch);
            }
        }
        return zip;
    }
}
