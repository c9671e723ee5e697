/*
 * Runs MainActivity under Robolectric twice. The first run uses the default config and checks the
 * first page the web view loads, the size of the navigation menu, the runtime permission request,
 * and how the back key treats an open drawer. The second run turns fs on and checks the window
 * flags and the action bar. Views are found with TestUtil.find on the window's decor view, and
 * TestUtil.settle drives the drawer's slide because nothing is drawn.
 */
package com.lt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PermissionInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;

import com.lt.app.views.DrawerNavigator;
import com.web.LtWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsHomeBuildsDrawerAsksOnceAndBackClosesDrawerFirst() {
        // CAMERA is registered with the shadow package manager as a dangerous permission before
        // the activity is built, so that state is in place when setup runs.
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(camera);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("https://example.com/", shadowOf(TestUtil.find(root, LtWebView.class)).getLastLoadedUrl());
        // With the default config the navigation menu is expected to hold seven items.
        assertEquals(2 + 5, TestUtil.find(root, NavigationView.class).getMenu().size());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The drawer is reached through DrawerNavigator's static instance, which setup created.
        // settle then runs 60 frames of 16 ms so the drawer finishes sliding before isDrawerOpen
        // is read.
        DrawerNavigator.getInstance().openDrawer();
        DrawerLayout drawer = TestUtil.find(root, DrawerLayout.class);
        TestUtil.settle(drawer);
        assertTrue(DrawerNavigator.getInstance().isDrawerOpen());
        // The first back press only closes the open drawer, so the activity must not be finishing.
        // The second press, with the drawer shut, finishes it.
        activity.onBackPressed();
        TestUtil.settle(drawer);
        assertFalse(DrawerNavigator.getInstance().isDrawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenWhenConfigAsks() {
        // fs is set before the activity is built. With it true the window carries FLAG_FULLSCREEN
        // and there is no support action bar.
        App.getConfig().fs = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNull(activity.getSupportActionBar());
    }
}
