/*
 * Reads the app's own package info through the library's global context to report its version name
 * and code, plus the device maker and model.
 */
package com.bellenor.liban.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bellenor.liban.base.GlobalContextLib;

public class AppUtils {

    private static PackageInfo getPackageInfo() {
        Context context = GlobalContextLib.get().getAndroidContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package name, so a failure here is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * The versionCode of the app's manifest.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCodeRaw() {
        return getPackageInfo().versionCode;
    }

    public static String getModelName() {
        // Maker and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
