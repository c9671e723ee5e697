package com.lt.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PluginActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_RESULT = 2;

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private PermissionCallback permissionCallback = null;
    private int rationaleRes;
    private Callback<Intent> resultCallback = null;

    /**
     * Answers true at once when every permission is held; otherwise asks for the missing ones and
     * answers when the user does, showing the rationale on a denial.
     */
    public void requestPermission(PermissionCallback callback, int rationaleRes, String... permissions) {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            if (callback != null) callback.onResult(true);
            return;
        }
        permissionCallback = callback;
        this.rationaleRes = rationaleRes;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION)
            return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (!granted)
            Toast.makeText(this, rationaleRes, Toast.LENGTH_LONG).show();
        final PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (callback != null) callback.onResult(granted);
    }

    /**
     * Starts intent for a result; the callback gets the returned data when the result is OK.
     */
    public void startForResult(Intent intent, Callback<Intent> callback) {
        resultCallback = callback;
        startActivityForResult(intent, REQUEST_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RESULT || resultCallback == null)
            return;
        final Callback<Intent> callback = resultCallback;
        resultCallback = null;
        if (resultCode == RESULT_OK)
            callback.onResult(data);
    }
}
