/*
 * Adds a long-press menu to an LtWebView for links, images and screen capture. A touch listener
 * records the last touch point. The long-click listener asks the web view for the focused node's
 * href through a Message, and HitTestHandler reads url, src and title from it. When something is
 * missing, HitTestHandler runs a script at the touch point to fill the gaps and then calls
 * showMenu. showMenu stores the targets in fields and builds a parallel list of action ids, and
 * the two-argument ʻ callback maps the chosen row back through that list to copy, open, share,
 * save or QR-decode. Which rows can appear is fixed per instance by bits in the config flags.
 */
package com.lt.app.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ljbei.app.x903efg.R;
import com.lt.app.AlbumPicker;
import com.lt.app.App;
import com.lt.app.AppRouter;
import com.lt.app.BaseActivity;
import com.lt.app.config.AppConfig;
import com.lt.app.sdk.ScreenCapture;
import com.lt.app.sdk.ShareUtils;
import com.lt.plugin.Callback;
import com.lt.plugin.ImageSaver;
import com.lt.plugin.ResultCallback;
import com.web.LtWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebLongClickHandler implements com.a.a.a.a_2 {
    /**
     * Parallel to the row strings: index i holds the string resource id of row i, and that id is
     * also the case label in the selection switch. It is cleared and rebuilt on every showMenu.
     */
    private final List<Integer> menuActionIds;
    private final LtWebView webView;
    /**
     * Last touch position in view pixels; the page script receives it divided by screen density.
     */
    private int touchX;
    private int touchY;
    private final boolean canSaveImage;
    private final boolean canCopy;
    private final boolean canScanQr;
    private final boolean canOpenLink;
    private final boolean canShareLink;
    private final boolean canShareImage;
    private final boolean canCapture;

    /**
     * Set by showMenu and read when a row is chosen, so they always describe the most recent menu.
     */
    private String linkUrl = null;
    private String imageUrl = null;
    private String linkTitle = null;

    /**
     * A handler is created only when feature 14 is on and at least one of flags 11, 12 or 13 or
     * ext flag 7 is set. The new object is not stored; the listeners it registers on the web view
     * reference it.
     */
    public static
    void attach(LtWebView webView, AppConfig appConfig)
    {
        if (webView != null
                && appConfig != null
                && App.isFeatureEnabled(14, true)
                && (appConfig.hasFlag(11)
                    || appConfig.hasFlag(12)
                    || appConfig.hasFlag(13)
                    || appConfig.hasExtFlag(7)))
            new WebLongClickHandler(webView, appConfig.b, appConfig.c);
    }

    /**
     * flags and extFlags are appConfig.b and appConfig.c. Copy is enabled when bit 0x80 of extFlags
     * is clear, unlike every other capability, which needs its bit set.
     */
    private WebLongClickHandler(LtWebView webView, long flags, long extFlags) {
        this.webView = webView;

        menuActionIds = new ArrayList<Integer>(5);
        // Each mask tests one bit: 0x800, 0x1000 and 0x2000 are bits 11, 12 and 13. For example,
        // flags 0x2800 enable saving images and opening links but not QR scanning.
        canSaveImage = ((flags & 0x800L) == 0x800L);
        canCopy = ((extFlags & 0x80L) == 0L);
        canScanQr = ((flags & 0x1000L) == 0x1000L);
        canOpenLink = ((flags & 0x2000L) == 0x2000L);
        canShareLink = ((extFlags & 0x80000L) == 0x80000L);
        canShareImage = ((extFlags & 0x100000L) == 0x100000L);
        canCapture = ((extFlags & 0x200000L) == 0x200000L);

        registerLongClick();
    }

    /**
     * setOnTouchListener and setOnLongClickListener replace any listeners already on this web
     * view. The touch listener returns false so the web view still receives normal touch handling.
     */
    private void registerLongClick() {
        webView.setLongClickable(true);
        // The touch point is kept for the script that finds the element under it.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                return false;
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Always returns false, so the long press is not consumed. A null hit result, or a
                // type outside the listed ones, shows no menu.
                LtWebView.HitTestResult hitTestResult = webView.getLTHitTestResult();
                if (hitTestResult == null)
                    return false;

                int resType = hitTestResult.getType();

                // hit types that may refer to a link or an image
                if (resType == LtWebView.HitTestResult.UNKNOWN_TYPE
                        || resType == LtWebView.HitTestResult.ANCHOR_TYPE
                        || resType == LtWebView.HitTestResult.IMAGE_TYPE
                        || resType == LtWebView.HitTestResult.IMAGE_ANCHOR_TYPE
                        || resType == LtWebView.HitTestResult.SRC_ANCHOR_TYPE
                        || resType == LtWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                {
                    // requestFocusNodeHref fills the message's bundle with url, title and src and
                    // delivers it to the HitTestHandler, so the menu appears asynchronously. That
                    // handler is created here on the UI thread and uses its looper.
                    Message msg = new Message();
                    msg.setTarget(new HitTestHandler(WebLongClickHandler.this));
                    webView.requestFocusNodeHref(msg);
                }

                return false;
            }
        });
    }

    private static
    final class HitTestHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();

            // Bundle.getString returns null for an absent key, and TextUtils.isEmpty treats null
            // as empty, so the checks below handle both cases.
            String  url    = "";
            String  src    = "";
            String  title  = "";

            if (bundle != null)
                url = bundle.getString("url");

            if (bundle != null)
                src = bundle.getString("src");

            if (bundle != null)
                title = bundle.getString("title");

            // missing image or title: query the page for the element under the touch point
            if (TextUtils.isEmpty(src)
                    || (!TextUtils.isEmpty(url) && TextUtils.isEmpty(title)))
            {
                final String srcCopy = src;
                final String titleCopy = title;
                final String urlCopy = url;

                // Density is raised to at least 1, so on low-density screens the coordinates pass
                // through unscaled. For example, a touch at (540, 900) with density 3 becomes
                // (180, 300).
                float density = owner.webView.getContext().getResources().
                        getDisplayMetrics().density;
                if (density < 1.0F)
                    density = 1.0F;

                // Starting at the element under the point, the script walks up through parent
                // nodes. It records the first anchor href as a, the first img src as i and the
                // first non-empty title or text as t, and it stops once both a and i are found.
                owner.webView.evaluateJavascript(
                        String.format("(function(t,e){" +
                                        "for(var a=document,i={t:'',a:'',i:'',c:document.cookie},o=a.elementFromPoint(t,e);o;)" +
                                        "{" +
                                        "var r=o.tagName;" +
                                        "if(!i.a&&r&&'a'==r.toLowerCase()&&(i.a=o.href),!i.i&&r&&'img'==r.toLowerCase()" +
                                        "&&(i.i=o.src),i.t||(i.t=(o.title?o.title:o.text?o.text:'').trim())," +
                                        "i.a&&i.i)break;o=o.parentNode}return i})(%d,%d);",
                                (int) (owner.touchX / density),
                                (int) (owner.touchY / density)),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                onJsResult(value);
                            }

                            // Bundle values take priority; script values only fill src or title
                            // when they are empty, and the link URL is never taken from the
                            // script. If parsing fails, the bundle values are kept and the menu is
                            // still shown.
                            public void onJsResult(String result) {
                                String newSrc = srcCopy;
                                String newTitle =  titleCopy;

                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        final JSONObject jo = new JSONObject(result);
                                        if (TextUtils.isEmpty(newSrc)) {
                                            newSrc = jo.optString("i");
                                        }

                                        if (TextUtils.isEmpty(newTitle)) {
                                            newTitle = jo.optString("t");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                owner.showMenu(urlCopy, newSrc, newTitle);
                            }
                        });

                // Returning here stops the synchronous showMenu below, so the menu is shown once,
                // from the script callback.
                return;
            }

            owner.showMenu(url, src, title);
        }

        private final WebLongClickHandler owner;

        private HitTestHandler(WebLongClickHandler owner) {
            this.owner = owner;
        }
    }

    /**
     * Nothing is shown when capture is off and there is neither a link nor an image. Rows are
     * added as capture, then link rows, then image rows; a linked image with every capability
     * gives 8 rows: capture, browser, copy link, share link, save, copy image, share image and QR.
     */
    private void showMenu(String linkUrl, String imageUrl, String linkTitle) {
        if (!canCapture
                && TextUtils.isEmpty(linkUrl)
                && TextUtils.isEmpty(imageUrl))
            return;

        this.linkUrl = linkUrl;
        this.imageUrl = imageUrl;
        this.linkTitle = linkTitle;

        // The context must be a BaseActivity, because its support fragment manager is passed to
        // the dialog builder.
        final BaseActivity activity = (BaseActivity) webView.getContext();

        final List<String> menuItems = new ArrayList<String>(5);
        this.menuActionIds.clear();

        if (canCapture) {
            menuItems.add(App.getResString(R.string.long_click_capture));
            this.menuActionIds.add(R.string.long_click_capture);
        }

        if (!TextUtils.isEmpty(linkUrl)) {
            if (canOpenLink) {
                menuItems.add(App.getResString(R.string.long_click_url_browser));
                this.menuActionIds.add(R.string.long_click_url_browser);

                menuItems.add(App.getResString(R.string.long_click_url_copy));
                this.menuActionIds.add(R.string.long_click_url_copy);

            }
            if (canShareLink) {
                menuItems.add(App.getResString(R.string.long_click_share_link));
                this.menuActionIds.add(R.string.long_click_share_link);
            }
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            if (canSaveImage) {
                menuItems.add(App.getResString(R.string.long_click_save));
                this.menuActionIds.add(R.string.long_click_save);
            }
            if (canCopy) {
                menuItems.add(App.getResString(R.string.long_click_copy));
                this.menuActionIds.add(R.string.long_click_copy);
            }
            if (canShareImage) {
                menuItems.add(App.getResString(R.string.long_click_share_image));
                this.menuActionIds.add(R.string.long_click_share_image);
            }
            if (canScanQr) {
                menuItems.add(App.getResString(R.string.long_click_qr));
                this.menuActionIds.add(R.string.long_click_qr);
            }
        }

        // When no row qualifies, no dialog is shown, but the link, image and title fields have
        // already been updated.
        if (menuItems.size() > 0) {
            String[] items = new String[menuItems.size()];
            menuItems.toArray(items);
            com.a.a.a.ʻ(activity, activity.getSupportFragmentManager())
                    .ʻ(R.string.cancel)
                    .ʻ(items)
                    .ʻ(true)
                    .ʻ(this)
                    .ʼ();
        }
    }

    /**
     * A null bitmap only dismisses the loading popup. The decoded text is posted to a
     * QrDecodeHandler created on the calling thread, so the result is handled on that thread's
     * looper, whichever thread AlbumPicker calls back on.
     */
    private void decodeQrCode(@Nullable Bitmap bitmap, PopupWindow popupWindow)
    {
        if (bitmap == null) {
            popupWindow.dismiss();
            return;
        }

        final Handler decodeHandler = new QrDecodeHandler(webView.getContext(), popupWindow);

        AlbumPicker.decodeQr(bitmap, new Callback<String>() {
            @Override
            public void onResult(String url) {
                decodeHandler.obtainMessage(0, url).sendToTarget();
            }
        });
    }

    /**
     * Only failure, a null Uri, is reported, with a short toast; a successful save shows nothing
     * here.
     */
    private void saveImage(@Nullable Bitmap bitmap)
    {
        ImageSaver.save(webView.getContext(), bitmap, new Callback<Uri>() {
            @Override
            public void onResult(Uri uri) {
                if(uri==null){
                    Toast.makeText(webView.getContext(),"保存失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Dismisses the loading popup and acts on the decoded text. An empty result shows a failure
     * toast. With ext flag 4 set, an http or https result opens directly as a page. Otherwise the
     * text is URL-encoded into the x parameter of the app's "qr/" page; for example, "abc def"
     * becomes "qr/?x=abc+def" before buildUrl.
     */
    private static class QrDecodeHandler extends Handler
    {
        private final Context context;
        private final PopupWindow popup;

        QrDecodeHandler(Context context, PopupWindow popup) {
            this.context = context;
            this.popup = popup;
        }

        @Override
        public void handleMessage(Message msg) {
            if (popup != null)
                popup.dismiss();

            String url = (String)msg.obj;
            if (TextUtils.isEmpty(url)){
                Toast.makeText(context, R.string.long_click_qr_failed,
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    String encoded = URLEncoder.encode(url, "UTF-8");
                    if (App.getConfig() != null && App.getConfig().hasExtFlag(4)
                            && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
                        AppRouter.openPage(context, url, null, true);
                        return;
                    }

                    url = App.getInstance().buildUrl("qr/?x=" + encoded);
                    AppRouter.open(context, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void  ʻ(com.a.a.a dialog, boolean cancelled) {
    }

    @Override
    public void ʻ(com.a.a.a dialog, int which) {
        // which is the row index. An index with no matching action id is ignored.
        if (which >= menuActionIds.size())
            return;

        final Context context = webView.getContext();
        final int actionId = menuActionIds.get(which);

        switch (actionId) {
            case R.string.long_click_capture: {
                    final AppConfig config = App.getConfig();
                    // Ext flags 22 and 23 are passed as the two capture options.
                    ScreenCapture.capture(webView,
                            config.hasExtFlag(22),
                            config.hasExtFlag(23));
                }
                break;

            case R.string.long_click_url_browser:
                AppRouter.openUrl(context, linkUrl, true);
                break;

            case R.string.long_click_copy:
            case R.string.long_click_url_copy: {
                final ClipboardManager clipboard = (ClipboardManager)context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // One case serves both copy rows; the action id chooses the link URL or the
                    // image URL, and the text is copied as plain text with a null label.
                    final String text = (actionId == R.string.long_click_url_copy ? linkUrl : imageUrl);
                    final ClipData clip = ClipData.newPlainText(null, text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.long_click_copy_succ,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.string.long_click_save:
            case R.string.long_click_qr: {
                // Data URLs are decoded in place from the text after "base64,", so
                // "data:image/png;base64,<data>" decodes <data>. A data URL without "base64," does
                // nothing. For QR, a loading popup is shown and passed on to decodeQrCode for
                // dismissal.
                if (imageUrl.startsWith("data:")) {
                    Bitmap bitmap = null;
                    int idx = imageUrl.indexOf("base64,");
                    if (idx>0){
                        try{
                            bitmap = AlbumPicker.decodeBase64(imageUrl.substring(idx+7));
                            if (actionId==R.string.long_click_save) {
                                saveImage(bitmap);
                            }else {
                                decodeQrCode(bitmap, AppRouter.showLoading(webView.getViewEx()));
                            }
                        }catch (Exception e){
                            Toast.makeText(context, R.string.long_click_down_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Other URLs load through AlbumPicker.loadBitmap behind a loading popup. The
                    // callback dismisses the popup before it checks the result, then saves or
                    // decodes the bitmap, passing the same popup to decodeQrCode.
                    final PopupWindow popup = AppRouter.showLoading(webView.getViewEx());
                    AlbumPicker.loadBitmap(webView, imageUrl,
                            new ResultCallback<Bitmap, Void>() {
                                @Override
                                public Void onResult(@Nullable Bitmap bitmap) {
                                    popup.dismiss();

                                    if (bitmap == null) {
                                        Toast.makeText(context, R.string.long_click_down_failed,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        if (actionId == R.string.long_click_save) {
                                            saveImage(bitmap);
                                        } else {
                                            decodeQrCode(bitmap, popup);
                                        }
                                    }
                                    return null;
                                }
                            });
                }

                break;
            }

            case R.string.long_click_share_image: {
                final ShareUtils.ShareImageParams imageParams = new ShareUtils.ShareImageParams();
                // Shares the image by URL; the bitmap is not loaded here.
                imageParams.url = imageUrl;
                imageParams.target = -1;
                ShareUtils.shareImage(imageParams, webView, null);
            }
            break;

            case R.string.long_click_share_link:
            {
                final ShareUtils.ShareLinkParams linkParams = new ShareUtils.ShareLinkParams();
                linkParams.url = linkUrl;
                // linkTitle can be empty when neither the bundle nor the page script supplied one.
                linkParams.title = linkTitle;
                ShareUtils.shareLink(linkParams, webView, null);
            }
            break;
        }
    }
}
