/*
 * Tests the action sheet that a long press on the page's LtWebView opens. EngineWebView replaces
 * Robolectric's WebView shadow and answers the href request and the script call from a Bundle each
 * test fills. longPress touches at (30, 40), fires the long-click listener, and returns the
 * fragment under the actionSheet tag. labels and pick read or click that fragment's entries by
 * index. Native graphics mode lets qrDataUrl draw real QR images, so the save, share and scan
 * entries work on actual pixels.
 */
package com.lt.app.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ljbei.app.x903efg.R;
import com.lt.app.App;
import com.lt.app.MainActivity;
import com.lt.app.TestUtil;
import com.web.LtWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebLongClickHandlerTest.EngineWebView.class)
public class WebLongClickHandlerTest {

    /** Stands in for the web engine, which answers the href request and the script with the node under the touch. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * node and script are static so longPress can set the node and tests can read the script,
         * since Robolectric creates the shadow instance itself.
         */
        static Bundle node;
        static String script;

        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            // The message goes back to its target carrying node, so the receiver finds the url,
            // src and title keys the platform uses.
            msg.setData(node);
            msg.sendToTarget();
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            EngineWebView.script = script;
            // The callback fires at once with a JSON object whose a, i and t come from url, src
            // and title. The script text is kept for the coordinate check.
            callback.onReceiveValue("{\"a\":\"" + node.getString("url") + "\",\"i\":\"" + node.getString("src")
                    + "\",\"t\":\"" + node.getString("title") + "\"}");
        }
    }

    private MainActivity activity;

    private com.a.a.a longPress(String link, String image) {
        // The activity is built once and reused until a test sets it to null.
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LtWebView webView = TestUtil.find(activity.getWindow().getDecorView(), LtWebView.class);
        shadowOf(webView).setHitTestResult(new WebView.HitTestResult());
        EngineWebView.node = new Bundle();
        EngineWebView.node.putString("url", link);
        EngineWebView.node.putString("src", image);
        EngineWebView.node.putString("title", "T");
        // The ACTION_DOWN at (30, 40) gives the handler its touch point. entriesFollowConfigBits
        // checks that the script ends with (30,40);.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        // The listener is called directly. The main looper is then idled so the href message is
        // delivered and the sheet fragment is in place.
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        ShadowLooper.idleMainLooper();
        return (com.a.a.a) activity.getSupportFragmentManager().findFragmentByTag("actionSheet");
    }

    /** The sheet's entries, without its cancel button; the sheet is then dismissed. */
    private List<String> labels(com.a.a.a sheet) {
        List<String> labels = new ArrayList<>();
        // A null sheet, as when a press offers nothing, yields an empty list.
        if (sheet != null) {
            ViewGroup list = (ViewGroup) sheet.getView();
            for (int i = 0; i < list.getChildCount() - 1; i++)
                labels.add(((Button) list.getChildAt(i)).getText().toString());
            // Dismissing and idling removes the sheet, so the next longPress finds only its own
            // fragment.
            sheet.dismiss();
            ShadowLooper.idleMainLooper();
        }
        return labels;
    }

    /**
     * Clicks the sheet's child at index, counting entries in the order labels lists them.
     */
    private void pick(com.a.a.a sheet, int index) {
        ((ViewGroup) sheet.getView()).getChildAt(index).performClick();
    }

    /**
     * Resolves each id through App.getResString, in order, for comparison with labels.
     */
    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids)
            strings.add(App.getResString(id));
        return strings;
    }

    /** A PNG data: URL holding text as a QR code, or a blank PNG for null. */
    private static String qrDataUrl(String text) throws Exception {
        // A null text gives a 200 by 200 matrix with no set bits, so the PNG is all white and
        // holds no code.
        BitMatrix matrix = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality value of 100. NO_WRAP keeps the Base64 text free of line breaks,
        // so the data: URL is one unbroken string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void entriesFollowConfigBits() {
        // With both a link and an image, the default config offers these eight entries in this
        // order. With neither, it offers only capture.
        assertEquals(strings(R.string.long_click_capture, R.string.long_click_url_browser, R.string.long_click_url_copy,
                R.string.long_click_share_link, R.string.long_click_save, R.string.long_click_copy,
                R.string.long_click_share_image, R.string.long_click_qr),
                labels(longPress("https://a.test/l", "https://a.test/i.png")));
        assertEquals(strings(R.string.long_click_capture), labels(longPress("", "")));
        assertTrue(EngineWebView.script.endsWith("(30,40);"));

        // After b and c take these values and a fresh activity is built, the same press offers
        // only save, and an empty press shows no sheet at all.
        App.getConfig().b = 0x800L;
        App.getConfig().c = 0x80L;
        activity = null;
        assertEquals(strings(R.string.long_click_save), labels(longPress("https://a.test/l", "https://a.test/i.png")));
        assertTrue(labels(longPress("", "")).isEmpty());
    }

    @Test
    public void copyLinkPutsItOnClipboard() {
        // With a link and no image, index 2 is the copy-link entry.
        pick(longPress("https://a.test/l", ""), 2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://a.test/l", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.long_click_copy_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveDataImageStoresIt() throws Exception {
        // With an image and no link, index 1 is save. A data: image is stored with one
        // content-resolver insert and no toast.
        pick(longPress("", qrDataUrl("x")), 1);
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureAndShareImageGoThroughTheGallery() throws Exception {
        // Capture, at index 0, shows the toast text asserted here. Sharing the image, at index 3,
        // adds a second insert and starts a chooser whose wrapped intent carries EXTRA_STREAM.
        pick(longPress("", ""), 0);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        pick(longPress("", qrDataUrl("x")), 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void qrInImageRoutesByExtFlag4() throws Exception {
        // Index 4 decodes the QR code in the image. With bit 4 of c set, the decoded text opens a
        // new MainActivity with that text in k_url unchanged. The start is polled for with await.
        pick(longPress("", qrDataUrl("https://q.test/a b")), 4);
        Intent page = TestUtil.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("https://q.test/a b", page.getStringExtra("k_url"));

        // With bit 4 cleared, the decoded text is form-encoded into the query of a fixed address:
        // the colon becomes %3A, each slash %2F, and the space +.
        App.getConfig().c &= ~(1L << 4);
        pick(longPress("", qrDataUrl("https://q.test/a b")), 4);
        page = TestUtil.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("https://example.com/qr/?x=https%3A%2F%2Fq.test%2Fa+b", page.getStringExtra("k_url"));

        // A blank image holds no code and ends in the long_click_qr_failed toast.
        pick(longPress("", qrDataUrl(null)), 4);
        assertEquals(App.getResString(R.string.long_click_qr_failed), TestUtil.await(ShadowToast::getTextOfLatestToast));
    }
}
