package com.lt.app.sdk;

import com.web.LtWebView;

import java.io.File;

public class CacheUtils {

    public interface CacheClearListener {
        void onCleared();
    }

    /** Clears the web view's cache and empties the app's cache folder. */
    public static void clearCache(CacheClearListener listener, LtWebView webView) {
        webView.clearCache(true);
        empty(webView.getContext().getCacheDir());
        listener.onCleared();
    }

    private static void empty(File dir) {
        final File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            empty(file);
            file.delete();
        }
    }
}
