/*
 * Exercises the drawer menu that DrawerNavigator builds from the config. setUp replaces the
 * configured entries with five of known kinds, puts false under 6 and 8 in fe, builds
 * MainActivity, and keeps its navigation menu and web-view shadow. select fires a menu item as a
 * tap would and returns any activity it started. Each test then checks whether an entry loaded a
 * page, ran script, opened a screen or the browser, showed a toast, or finished the activity.
 * Further tests cover header updates from JSON and a config with no m52.
 */
package com.lt.app.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import com.ljbei.app.x903efg.R;
import com.lt.app.App;
import com.lt.app.MainActivity;
import com.lt.app.TestUtil;
import com.lt.app.config.MenuItemConfig;
import com.web.LtWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DrawerNavigatorTest {
    private MainActivity activity;
    private MenuBuilder menu;
    private ShadowWebView webView;

    @Before
    public void setUp() {
        // Each pair gives one string, put into both n and u, and a number put into t. The last two
        // pairs are a javascript: entry and an empty one, both with t 0.
        String[][] entries = {{"https://a.test/0", "0"}, {"https://a.test/1", "1"}, {"https://a.test/2", "2"},
                {"javascript:go()", "0"}, {"", "0"}};
        // The list is cleared first so only these five entries come before the built-in ones,
        // which start at index 5.
        App.getConfig().m52.ms.clear();
        for (String[] entry : entries) {
            MenuItemConfig item = new MenuItemConfig();
            item.n = entry[0];
            item.u = entry[0];
            item.t = Integer.parseInt(entry[1]);
            App.getConfig().m52.ms.add(item);
        }
        App.getConfig().fe = new HashMap<>();
        App.getConfig().fe.put(6, false);
        App.getConfig().fe.put(8, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = (MenuBuilder) TestUtil.find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        webView = shadowOf(TestUtil.find(activity.getWindow().getDecorView(), LtWebView.class));
    }

    /**
     * performItemAction runs the item as a tap on the NavigationView would. The result is the next
     * started activity, or null when the entry started none.
     */
    private Intent select(int index) {
        menu.performItemAction(menu.getItem(index), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void configuredEntriesOpenByTheirWay() {
        // t 0 loads in the web view itself, t 1 opens a new MainActivity with the string in k_url,
        // and t 2 hands it to the browser with ACTION_VIEW.
        assertNull(select(0));
        assertEquals("https://a.test/0", webView.getLastLoadedUrl());
        Intent page = select(1);
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://a.test/1", page.getStringExtra("k_url"));
        Intent browser = select(2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://a.test/2", browser.getDataString());
        // The javascript: entry has its prefix stripped and is evaluated in the web view. The
        // empty entry starts nothing.
        assertNull(select(3));
        assertEquals("go()", webView.getLastEvaluatedJavascript());
        assertNull(select(4));
    }

    @Test
    public void builtInEntriesHonourFeatures() {
        // Index 5 shares through a chooser. With fe as setUp left it, 7 and 8 each show the m_n
        // toast, and 9 finishes the activity.
        Intent share = select(5);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        select(7);
        assertEquals(activity.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the second m_n assertion passes only if entry 8 shows the toast
        // itself.
        ShadowToast.reset();
        select(8);
        assertEquals(activity.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
        select(9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        // With fe emptied, entry 7 empties the cache folder instead of refusing, so a file placed
        // there must be gone afterwards.
        App.getConfig().fe.clear();
        File cached = new File(activity.getCacheDir(), "page");
        assertTrue(cached.createNewFile());
        select(7);
        assertFalse(cached.exists());
        assertEquals(activity.getString(R.string.act_clear_cache_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateHeaderAppliesTextColourAndAction() throws Exception {
        // The background #00ff00 parses to Color.GREEN, the unparseable textColor falls back to
        // white, and a header click loads action in the web view.
        DrawerNavigator.getInstance().updateHeader(new JSONObject(
                "{\"background\":\"#00ff00\",\"textColor\":\"bad\",\"text\":\"Hi\",\"action\":\"https://a.test/h\"}"));
        View header = TestUtil.find(activity.getWindow().getDecorView(), NavigationView.class).getHeaderView(0);
        assertEquals(Color.GREEN, ((ColorDrawable) header.getBackground()).getColor());
        TextView text = header.findViewById(R.id.text);
        assertEquals("Hi", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        header.performClick();
        assertEquals("https://a.test/h", webView.getLastLoadedUrl());
    }

    @Test
    public void noNavConfigNoDrawer() {
        // Without m52 no drawer is built, so getInstance answers null after setup.
        App.getConfig().m52 = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(DrawerNavigator.getInstance());
    }
}
