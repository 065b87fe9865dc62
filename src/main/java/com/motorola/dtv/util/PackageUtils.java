/*
 * Static helpers that ask the PackageManager whether a package is installed, what its version code
 * is and how to launch it, and that build an intent to view its store page. The private
 * constructor keeps the class from being instantiated.
 */
package com.motorola.dtv.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class PackageUtils {

    private static final String TAG = "PackageUtils";

    private static final String PLAYSTORE_BASE_URL = "https://play.google.com/store/apps/details?id=";

    private PackageUtils() {
    }

    /**
     * Any installed package returns true. A missing one is logged at error level and returns
     * false.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Package not found: " + packageName);
        }

        return false;
    }

    public static Intent getLaunchIntent(PackageManager packageManager, String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName);
    }

    /**
     * The package name is appended to the URL as given, without encoding.
     */
    public static Intent getPlaystoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE_BASE_URL + packageName));
    }

    /**
     * Returns 0 for a package that is not installed, so that case looks the same as a real version
     * code of 0.
     */
    public static int getPackageVersion(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

}
