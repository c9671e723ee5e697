/*
 * Stand-in for the QR scanner view library that no registry serves: shows the camera's preview
 * and hands its frames to processData until one holds a code, which goes to the delegate on the
 * main thread.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SurfaceView preview;
    private final View frame;
    private Delegate delegate;
    private Camera camera = null;
    private boolean scanning = false;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame = new View(context);
        frame.setBackgroundColor(Color.argb(60, 0, 255, 0));
        frame.setVisibility(GONE);
        final int size = (int) (240 * context.getResources().getDisplayMetrics().density);
        addView(frame, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Decodes one preview frame; null when it holds no code. */
    protected abstract String processData(byte[] data, int width, int height);

    /** Opens the camera and starts its preview. */
    public void ʼ() {
        if (camera != null)
            return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            if (delegate != null) delegate.onScanQRCodeOpenCameraError();
        } else if (preview.getHolder().getSurface() != null && preview.getHolder().getSurface().isValid()) {
            surfaceCreated(preview.getHolder());
        }
    }

    /** Starts scanning and shows the frame. */
    public void ʾ() {
        scanning = true;
        frame.setVisibility(VISIBLE);
        if (camera != null)
            camera.setOneShotPreviewCallback(this);
    }

    /** Stops the camera. */
    public void ʽ() {
        ʿ();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Stops scanning and hides the frame. */
    public void ʿ() {
        scanning = false;
        frame.setVisibility(GONE);
        if (camera != null)
            camera.setOneShotPreviewCallback(null);
    }

    /** Releases everything. */
    public void ˈ() {
        ʽ();
        delegate = null;
    }

    private void startPreview(SurfaceHolder holder) throws Exception {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            startPreview(holder);
        } catch (Exception e) {
            if (delegate != null) delegate.onScanQRCodeOpenCameraError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!scanning || data == null)
            return;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = processData(data, size.width, size.height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!scanning)
                            return;
                        if (text != null && delegate != null)
                            delegate.onScanQRCodeSuccess(text);
                        else if (QRCodeView.this.camera != null)
                            QRCodeView.this.camera.setOneShotPreviewCallback(QRCodeView.this);
                    }
                });
            }
        }).start();
    }
}
