package com.lt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ljbei.app.x903efg.R;
import com.lt.app.sdk.WebParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {

    private QrActivity scan(Intent intent, String text) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        QrActivity activity = Robolectric.buildActivity(QrActivity.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.zxingview), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < size.height && matrix.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        TestUtil.await(() -> activity.isFinishing() ? true : null);
        return activity;
    }

    @Test
    public void opensOnlyWithCameraPermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        QrActivity.openWithCameraPermission(main);
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.rationale_ask_again), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrActivity.openWithCameraPermission(main);
        assertEquals(QrActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedCodeOpensQrPage() throws Exception {
        QrActivity activity = scan(new Intent(), "a b&c");
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/qr/?x=a+b%26c", page.getStringExtra("k_url"));
        assertEquals(11, ((WebParams) page.getSerializableExtra("k_params")).showTitle);
    }

    @Test
    public void scannedCodeReturnsRawTextWhenAsked() throws Exception {
        QrActivity activity = scan(new Intent().putExtra("k_needresult", true), "a b&c");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("a b&c", shadowOf(activity).getResultIntent().getStringExtra("k_result"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraThatWontOpenShowsError() {
        Robolectric.buildActivity(QrActivity.class).setup().get().onScanQRCodeOpenCameraError();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qr_error, "网页应用"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumImageWithoutCodeShowsFailure() throws Exception {
        QrActivity activity = Robolectric.buildActivity(QrActivity.class).setup().get();
        activity.findViewById(R.id.qr_album).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("blank", ".png");
        android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(image.toPath()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(activity.getString(R.string.long_click_qr_failed),
                TestUtil.await(ShadowToast::getTextOfLatestToast));
        assertFalse(activity.isFinishing());
    }
}
