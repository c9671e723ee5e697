/*
 * Drives MainActivity's update flow against a local HTTP server that serves a file of whatever
 * size the request path names. offerUpdate puts a version one above the installed code into the
 * config, so setup shows the offer dialog. updateNow presses that dialog's positive button and
 * returns the dialog shown next, the download progress. Tests then keep the main looper running
 * and check for one of four outcomes: the installer intent, the failure toast, a quiet cancel, or
 * a plain dismissal.
 */
package com.lt.app.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ljbei.app.x903efg.R;
import com.lt.app.App;
import com.lt.app.MainActivity;
import com.lt.app.TestUtil;
import com.lt.app.config.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binds to the loopback address on port 0 so the system picks a free port, which
        // offerUpdate reads back. A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The path is the byte count. For example, /614400 answers 614400 bytes, sent as 600
            // zero-filled chunks of 1024. Every size used here is a multiple of 1024, so the
            // chunks add up to exactly the length declared in the headers.
            int size = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < size; i += 1024) {
                    out.write(new byte[1024]);
                    // Files over 2 MiB are throttled to one chunk per 10 ms. The 8 MiB file in
                    // cancelStopsDownloadQuietly has 8192 chunks and takes over 80 seconds, so the
                    // cancel lands mid-download.
                    if (size > 2048 * 1024) Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MaterialDialog offerUpdate(int apkSize) {
        AppConfig.Version ver = new AppConfig.Version();
        // A code one above the installed version makes setup show the offer, whose text comes from
        // msg.
        ver.code = App.getInstance().getVersionCode() + 1;
        ver.msg = "new";
        ver.apk = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + apkSize;
        App.getConfig().ver = ver;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("new", offer.getContentView().getText().toString());
        return offer;
    }

    /**
     * Accepting the offer makes the progress dialog the latest one, and that dialog is returned.
     */
    private MaterialDialog updateNow(int apkSize) {
        offerUpdate(apkSize).getActionButton(DialogAction.POSITIVE).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateNowDownloadsAndOpensInstaller() throws Exception {
        MaterialDialog progress = updateNow(600 * 1024);
        // await idles the main looper up to 500 times, 10 ms apart, until an activity start is
        // recorded.
        Intent install = TestUtil.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The progress maximum counts KiB: 600 * 1024 bytes gives 600. The dialog is closed once
        // the installer has been started.
        assertEquals(600, progress.getMaxProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void smallDownloadFails() throws Exception {
        // A 512 KiB file ends in the down_file_fail toast and no installer, unlike the 600 KiB
        // file above.
        updateNow(512 * 1024);
        assertEquals(activity.getString(R.string.down_file_fail), TestUtil.await(ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsDownloadQuietly() throws Exception {
        MaterialDialog progress = updateNow(8 * 1024 * 1024);
        // Cancel is pressed while the throttled 8 MiB download is still running. The loop then
        // lets about a second of real time and main-looper time pass, so a late toast or installer
        // start would be recorded.
        progress.getActionButton(DialogAction.NEGATIVE).performClick();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterDoesNothing() {
        MaterialDialog offer = offerUpdate(600 * 1024);
        // Later only closes the offer; no other dialog takes its place as the latest.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertFalse(offer.isShowing());
    }
}
