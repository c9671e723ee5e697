package com.lt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lt.app.sdk.WebParams;
import com.web.LtWebView;

public class AppRouter {

    public static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static void open(Context context, String url) {
        open(context, url, null);
    }

    /** A web URL opens in the app as a page; any other scheme goes to the system. */
    public static void open(Context context, String url, WebParams params) {
        if (isWebUrl(url))
            openPage(context, url, params, true);
        else
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** showTitle: whether the page shows its title bar when params don't say. */
    public static void openPage(Context context, String url, WebParams params, boolean showTitle) {
        start(context, new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, url)
                .putExtra(MainActivity.EXTRA_PARAMS, params)
                .putExtra(MainActivity.EXTRA_SHOW_TITLE, showTitle));
    }

    public static void openUrl(Context context, String url, boolean inBrowser) {
        if (inBrowser)
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        else
            open(context, url);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    /** A spinner over view's window; the caller dismisses it. */
    public static PopupWindow showLoading(View view) {
        final PopupWindow popup = new PopupWindow(new ProgressBar(view.getContext()),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        return popup;
    }

    public static void exitApp(Context context) {
        if (context instanceof Activity)
            ((Activity) context).finishAffinity();
    }

    public static LtWebView createWebView(Context context) {
        final LtWebView webView = new LtWebView(context);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }
}
