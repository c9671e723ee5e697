package com.lt.app.sdk;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.content.ContextCompat;

import com.ljbei.app.x903efg.R;
import com.lt.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /** Asks for the manifest's dangerous permissions that are not granted yet. */
    public static void init(BaseActivity activity) {
        final PackageManager pm = activity.getPackageManager();
        final List<String> missing = new ArrayList<>();
        for (String permission : requestedPermissions(activity)) {
            try {
                if (pm.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS
                        && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                // a permission the system doesn't define is not asked for
            }
        }
        if (!missing.isEmpty())
            activity.requestPermission(null, R.string.rationale_ask_again, missing.toArray(new String[0]));
    }

    private static String[] requestedPermissions(BaseActivity activity) {
        try {
            final String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null ? requested : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }
}
