package com.lt.app;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lt.app.sdk.AppUpdater;
import com.lt.app.sdk.WebParams;
import com.lt.app.views.DrawerNavigator;
import com.lt.app.views.WebLongClickHandler;
import com.web.LtWebView;

/**
 * The launcher, showing the home page with the drawer, and every page that AppRouter opens.
 */
public class MainActivity extends BaseActivity {
    static final String EXTRA_URL = "k_url";
    static final String EXTRA_PARAMS = "k_params";
    static final String EXTRA_SHOW_TITLE = "k_show_title";

    private LtWebView webView;
    private DrawerNavigator navigator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DrawerLayout drawer = new DrawerLayout(this);
        webView = AppRouter.createWebView(this);
        drawer.addView(webView.getViewEx(), new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(drawer);

        String url = getIntent().getStringExtra(EXTRA_URL);
        final WebParams params = (WebParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        final boolean showTitle = params != null ? params.showTitle != 0
                : getIntent().getBooleanExtra(EXTRA_SHOW_TITLE, true);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !showTitle)
            actionBar.hide();
        else if (url != null)
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    setTitle(title);
                }
            });

        WebLongClickHandler.attach(webView, App.getConfig());
        if (url == null) {
            url = App.getConfig().u;
            ensureInitialized();
            navigator = DrawerNavigator.create(drawer, webView);
            AppUpdater.checkUpdate(this);
        }
        webView.loadUrl(url, null);
    }

    @Override
    public void onBackPressed() {
        if (navigator != null && navigator.closeDrawer())
            return;
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
