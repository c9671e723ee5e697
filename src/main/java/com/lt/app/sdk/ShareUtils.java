package com.lt.app.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.lt.app.AlbumPicker;
import com.lt.plugin.Callback;
import com.lt.plugin.ImageSaver;
import com.lt.plugin.ResultCallback;
import com.web.LtWebView;

/**
 * Shares through the system share sheet. The share in progress waits for its result.
 */
public class ShareUtils {
    public static class ShareLinkParams {
        public String url;
        public String title;
    }

    public static class ShareImageParams {
        public String url;
        public int target;
    }

    private static ShareUtils instance = null;

    private final Callback<Boolean> callback;

    private ShareUtils(Callback<Boolean> callback) {
        this.callback = callback;
    }

    public static ShareUtils getInstance() {
        return instance;
    }

    public void onShareResult(boolean success, String message) {
        instance = null;
        if (callback != null) callback.onResult(success);
    }

    /** Shares title and url, or the page's own where they are empty. */
    public static void share(int target, LtWebView webView, String title, String url, boolean showPanel) {
        final ShareLinkParams params = new ShareLinkParams();
        params.title = TextUtils.isEmpty(title) ? webView.getTitle() : title;
        params.url = TextUtils.isEmpty(url) ? webView.getUrl() : url;
        shareLink(params, webView, null);
    }

    public static void shareLink(ShareLinkParams params, LtWebView webView, Callback<Boolean> callback) {
        final String text = TextUtils.isEmpty(params.title) ? params.url : params.title + " " + params.url;
        start(webView.getContext(), new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.title)
                .putExtra(Intent.EXTRA_TEXT, text), callback);
    }

    /** Gets the image (remote or data: URL), saves it to the gallery and shares the saved picture. */
    public static void shareImage(ShareImageParams params, final LtWebView webView, final Callback<Boolean> callback) {
        final ResultCallback<Bitmap, Void> share = new ResultCallback<Bitmap, Void>() {
            @Override
            public Void onResult(Bitmap bitmap) {
                ImageSaver.save(webView.getContext(), bitmap, new Callback<Uri>() {
                    @Override
                    public void onResult(Uri uri) {
                        shareImage(webView.getContext(), uri, callback);
                    }
                });
                return null;
            }
        };
        final int idx = params.url.indexOf("base64,");
        if (params.url.startsWith("data:") && idx > 0)
            share.onResult(AlbumPicker.decodeBase64(params.url.substring(idx + 7)));
        else
            AlbumPicker.loadBitmap(webView, params.url, share);
    }

    static void shareImage(Context context, Uri uri, Callback<Boolean> callback) {
        if (uri == null) {
            if (callback != null) callback.onResult(false);
            return;
        }
        start(context, new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), callback);
    }

    private static void start(Context context, Intent intent, Callback<Boolean> callback) {
        instance = new ShareUtils(callback);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
