package com.lt.app.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.lt.plugin.Callback;
import com.lt.plugin.ImageSaver;
import com.web.LtWebView;

public class ScreenCapture {

    /** Saves what the web view shows to the gallery, then shares it and/or confirms the save. */
    public static void capture(final LtWebView webView, final boolean share, final boolean confirm) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, webView.getWidth()),
                Math.max(1, webView.getHeight()), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        ImageSaver.save(webView.getContext(), bitmap, new Callback<Uri>() {
            @Override
            public void onResult(Uri uri) {
                if (share)
                    ShareUtils.shareImage(webView.getContext(), uri, null);
                if (confirm)
                    ImageSaver.showToast(webView.getContext(), uri != null ? "已保存到相册" : "保存失败");
            }
        });
    }
}
