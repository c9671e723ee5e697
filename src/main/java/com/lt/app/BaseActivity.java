/*
 * Base activity that switches to a full-screen theme when the app is configured for it, lets
 * subclasses run permission setup once per instance, and passes feature-flag checks to App.
 */
package com.lt.app;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.ljbei.app.x903efg.R;
import com.lt.app.sdk.PermissionHelper;
import com.lt.plugin.PluginActivity;

public class BaseActivity extends PluginActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isFullScreen()) {
            //开启沉浸式
            setTheme(R.style.AppTheme_FullScreen);
            // On Android P and later, the window also lays out into the display cutout on the
            // short edges, so full-screen content uses that area.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp=getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }

    }

    /**
     * Set after the first PermissionHelper.init, so later calls on the same instance skip it; the
     * flag is not saved, so a recreated activity initializes again.
     */
    private boolean  permissionChecked = false;
    protected void ensureInitialized() {
        if (!permissionChecked) {
            PermissionHelper.init(BaseActivity.this);
            permissionChecked = true;
        }
    }

    public boolean isEnabled(int flag, boolean defaultValue) {
        return App.isEnabled(flag,defaultValue);
    }
}
