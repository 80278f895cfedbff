/*
 * A static pass-through to ContextCompat's permission check, returning its granted or denied code.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
