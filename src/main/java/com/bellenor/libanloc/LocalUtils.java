/*
 * Static wrapper that checks a runtime permission through ContextCompat and returns its grant
 * result code.
 */
package com.bellenor.libanloc;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class LocalUtils {
    public static int checkSelfPermission(Context c, String permission) {
        return ContextCompat.checkSelfPermission(c, permission);
    }
}
