/*
 * Passes one Parcelable back as an activity result under a single extra key, so results set here
 * must be read with getResultParcelable.
 */
package com.bellenor.liban.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityUtils {
    private static final String EXTRA_RESULT = "com.bellenor.liban.RESULT";

    public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
        activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
    }

    public static Parcelable getResultParcelable(Intent data) {
        // Returns null when the intent holds no such extra.
        return data.getParcelableExtra(EXTRA_RESULT);
    }
}
