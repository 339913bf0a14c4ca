/*
 * Checks whether a runtime permission is granted to the app.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public static boolean hasPermission(final Context context, final String permission) {
        // Anything other than PERMISSION_GRANTED, including a denial, returns false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
