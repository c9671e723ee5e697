/*
 * Builds a start-edge navigation drawer inside a DrawerLayout from the app's NavConfig, and sends
 * taps on its items and header to the web view or to AppRouter. create replaces the single shared
 * instance. The private constructor inflates the NavigationView, adds it to the layout and fills
 * its menu in one pass. Configured entries get ids 0, 1, 2… in list order, so the selection
 * listener can map an id straight back to an index into navConfig.ms; built-in actions use fixed
 * ids in a separate group. updateHeader later restyles the header and stores an action URL, which
 * the header click handler opens through openUrl.
 */
package com.lt.app.views;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ljbei.app.x903efg.R;
import com.lt.app.AlbumPicker;
import com.lt.app.App;
import com.lt.app.AppRouter;
import com.lt.app.BaseActivity;
import com.lt.app.QrActivity;
import com.lt.app.config.AppConfig;
import com.lt.app.config.MenuItemConfig;
import com.lt.app.config.NavConfig;
import com.lt.app.sdk.CacheUtils;
import com.lt.app.sdk.ShareUtils;
import com.web.LtWebView;

import org.json.JSONObject;

public class DrawerNavigator implements View.OnClickListener {

    /**
     * Holds the drawer made by the last call to create, or null when that call found no drawer
     * config; getInstance returns it.
     */
    private static DrawerNavigator instance = null;

    private final DrawerLayout drawerLayout;
    private final LtWebView webView;
    private final NavConfig navConfig;
    private NavigationView navigationView = null;

    /**
     * Set only by updateHeader when its JSON has an "action" key; stays null before that, and
     * onClick reads it on each header tap.
     */
    private String actionUrl = null;

    /**
     * All three final fields are assigned before setupNavigationView, which reads each of them.
     */
    private DrawerNavigator(@NonNull DrawerLayout drawerLayout,
                            @NonNull LtWebView webView,
                            @NonNull NavConfig navConfig) {
        this.drawerLayout = drawerLayout;
        this.webView = webView;
        this.navConfig = navConfig;
        setupNavigationView();
    }

    @Nullable
    public static DrawerNavigator getInstance() {
        return instance;
    }

    /**
     * Ids of the built-in actions. They only need to be distinct inside group 2, because the
     * listener checks the group id before it looks at the item id.
     */
    private static final int MENU_ID_SHARE = 0;
    private static final int MENU_ID_REFRESH = 1;
    private static final int MENU_ID_CLEAR_CACHE = 2;
    private static final int MENU_ID_SCAN = 3;
    private static final int MENU_ID_EXIT = 4;

    private void setupNavigationView()
    {
        // Inflated without a parent, so the params given to addView decide its size: wrap-content
        // width, full height, placed at the start edge as the drawer panel.
        navigationView = (NavigationView) View.inflate(webView.getContext(),
                R.layout.drawer_nav,
                null);
        drawerLayout.addView(
                navigationView,
                new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.MATCH_PARENT,
                        Gravity.START));
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // The drawer closes before any action runs, even for a configured entry whose URL
                // turns out to be empty.
                closeDrawer();

                final int groupId = menuItem.getGroupId();
                // group 1 holds the configured menu entries, group 2 the built-in actions
                if (groupId == 1) {
                    // The item id is the list index because the loop further down assigns ids 0..
                    // in the same order as ms. The entry's t field is passed to openUrl as its
                    // openWay.
                    final MenuItemConfig itemConfig = navConfig.ms.get(menuItem.getItemId());
                    if (TextUtils.isEmpty(itemConfig.u))
                        return true;

                    openUrl(itemConfig.u, itemConfig.t);

                } else {
                    final int id = menuItem.getItemId();

                    switch (id)
                    {
                        case MENU_ID_SHARE:
                            ShareUtils.share(9, webView, null, null, true);
                            break;

                        case MENU_ID_REFRESH:
                            webView.reload();
                            break;

                        case MENU_ID_CLEAR_CACHE:
                            // Feature 6 gates cache clearing. When it is off, a toast with
                            // R.string.m_n is shown instead, and the confirmation toast appears
                            // only after CacheUtils reports completion.
                            if (!App.isFeatureEnabled(6, true))
                                AppRouter.showToast(webView.getContext(), R.string.m_n);
                            else
                                CacheUtils.clearCache(new CacheUtils.CacheClearListener() {
                                    @Override
                                    public void onCleared() {
                                        AppRouter.showToast(webView.getContext(),
                                                R.string.act_clear_cache_ok);
                                    }
                                }, webView);
                            break;

                        case MENU_ID_SCAN:
                            if (!App.isFeatureEnabled(8, true))
                                AppRouter.showToast(webView.getContext(), R.string.m_n);
                            else
                                QrActivity.openWithCameraPermission((BaseActivity)webView.getContext());
                            break;

                        case MENU_ID_EXIT:
                            AppRouter.exitApp(webView.getContext());
                            break;
                    }
                }

                // Every selection, including an unknown id or an empty URL, is reported as
                // handled.
                return true;
            }
        });

        // Color.parseColor throws IllegalArgumentException on a malformed string, so cb, ct, ci
        // and, further down, hc and ht must be valid color strings such as "#RRGGBB", or
        // construction fails.
        navigationView.setBackgroundColor(Color.parseColor(navConfig.cb));
        navigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor(navConfig.ct)));
        navigationView.setItemIconTintList(ColorStateList.valueOf(
                Color.parseColor(navConfig.ci)));

        // flag 0: show header, flag 1: header uses a background image
        if (navConfig.hasFlag(0)) {
            View v = navigationView.inflateHeaderView(R.layout.drawer_nav_header);
            if (navConfig.hasFlag(1)) {
                final ImageView iv = v.findViewById(R.id.header_bg);
                iv.setVisibility(View.VISIBLE);
                // Ion loads the header image asynchronously; the text set below does not wait for
                // it.
                Ion.with(iv).load(navConfig.hi);
            } else {
                v.setBackgroundColor(Color.parseColor(navConfig.hc));
            }

            final TextView textView = v.findViewById(R.id.text);
            textView.setText(App.getInstance().getAppName());
            textView.setTextColor(Color.parseColor(navConfig.ht));
        }

        final Menu menu = navigationView.getMenu();

        // Ids count up from 0 in list order; for example, three entries get ids 0, 1 and 2, which
        // matches ms.get(id) in the listener. Icons arrive later, and a failed load leaves the
        // item with no icon because the callback only acts on a non-null bitmap.
        if (navConfig.ms != null && navConfig.ms.size() > 0) {
            int id = 0;
            for(final MenuItemConfig itemConfig : navConfig.ms) {
                final MenuItem menuItem = menu.add(1, id, 0, itemConfig.n);
                ++id;

                Ion.with(webView.getContext()).load(itemConfig.i).asBitmap().setCallback(new com.koushikdutta.async.future.FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        if (bitmap != null) {
                            menuItem.setIcon(
                                    new BitmapDrawable(
                                            drawerLayout.getResources(),
                                            bitmap));
                        }
                    }
                });
            }
        }

        // The built-in actions are appended in a fixed order (share, refresh, clear cache, scan,
        // exit), each only when its flag, 6 through 10, is set.
        final Resources res = drawerLayout.getResources();
        if (navConfig.hasFlag(6)) {
            menu.add(2, MENU_ID_SHARE, 0, R.string.act_share_nemu)
                    .setIcon(res.getDrawable(R.drawable.ic6));
        }
        if (navConfig.hasFlag(7)) {
            menu.add(2, MENU_ID_REFRESH, 0, R.string.act_refresh)
                    .setIcon(res.getDrawable(R.drawable.ic7));
        }
        if (navConfig.hasFlag(8)) {
            menu.add(2, MENU_ID_CLEAR_CACHE, 0, R.string.act_clear_cache)
                    .setIcon(res.getDrawable(R.drawable.ic8));
        }
        if (navConfig.hasFlag(9)) {
            menu.add(2, MENU_ID_SCAN, 0, R.string.act_scan)
                    .setIcon(res.getDrawable(R.drawable.ic9));
        }
        if (navConfig.hasFlag(10)) {
            menu.add(2, MENU_ID_EXIT, 0, R.string.act_exit)
                    .setIcon(res.getDrawable(R.drawable.ic10));
        }
    }

    /**
     * Returns true only when an open drawer was actually closed, so a caller can tell whether
     * anything happened.
     */
    public boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the drawer is already open.
     */
    public void openDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Has no effect unless a header exists, which needs flag 0 at build time. optString returns ""
     * for a missing key, so only keys with non-empty values change the header, and everything else
     * keeps its current state.
     */
    public void updateHeader(JSONObject jo) {
        if (jo == null || navigationView.getHeaderCount() == 0)
            return;

        final View header = navigationView.getHeaderView(0);

        final String bg = jo.optString("background");
        if (!TextUtils.isEmpty(bg)) {
            final ImageView iv = header.findViewById(R.id.header_bg);
            // A value starting with "#" is parsed as a color, with black passed as the fallback
            // argument, and it hides the image view. Any other value is loaded as an image into
            // the now-visible view. For example, "#ff0000" hides the image and sets a red
            // background.
            if (bg.startsWith("#")) {
                iv.setVisibility(View.GONE);
                header.setBackgroundColor(AlbumPicker.parseColor(bg, Color.BLACK));

            } else {
                iv.setVisibility(View.VISIBLE);
                Ion.with(iv).load(bg);
            }
        }
        final String textColor = jo.optString("textColor");
        if (!TextUtils.isEmpty(textColor)) {
            final TextView textView = header.findViewById(R.id.text);
            textView.setTextColor(AlbumPicker.parseColor(textColor, Color.WHITE));
        }

        final String text = jo.optString("text");
        if (!TextUtils.isEmpty(text)) {
            final TextView textView = header.findViewById(R.id.text);
            textView.setText(text);
        }

        final String icon = jo.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            final ImageView iv = header.findViewById(R.id.icon);
            Ion.with(iv).load(icon);
        }

        // Whenever the key is present it overwrites actionUrl. An empty "action" therefore makes
        // later taps do nothing, while the listener set by an earlier call stays attached.
        if (jo.has("action")) {
            actionUrl = jo.optString("action");
            if (!TextUtils.isEmpty(actionUrl))
                header.setOnClickListener(this);
        }
    }

    @Override // click header view
    public void onClick(View v) {
       // This guard covers a listener that is still attached after actionUrl was emptied. Header
       // actions always use openWay 0, which loads inside this web view.
       if (TextUtils.isEmpty(actionUrl))
           return;

       closeDrawer();

       openUrl(actionUrl, 0);
    }

    /**
     * For a web URL, openWay 0 loads it in this web view; any other value goes to
     * AppRouter.openUrl, whose flag is true only for 2, so openWay 1 passes false. "javascript:"
     * URLs run as script in the current page, and everything else goes to AppRouter.open.
     */
    private void openUrl(String url, int openWay) {
        if (AppRouter.isWebUrl(url)) {
            if (openWay == 0)
                webView.loadUrl(url, null);
            else
                AppRouter.openUrl(webView.getContext(), url,
                        openWay == 2);

        } else if (url.startsWith("javascript:")) {
            webView.runJs(url);

        } else
            AppRouter.open(webView.getContext(), url);
    }

    public static
    @Nullable
    DrawerNavigator create(@NonNull DrawerLayout drawerLayout,
                                          @NonNull LtWebView webView)
    {
        // instance is cleared first, so a create that finds no config leaves getInstance returning
        // null and not a drawer bound to an older layout. Otherwise the new drawer uses the m52
        // section of the config.
        instance = null;

        final AppConfig config = App.getConfig();
         if (config == null || config.m52 == null)
             return null;

         instance = new DrawerNavigator(drawerLayout, webView, config.m52);

         return instance;
    }
}
