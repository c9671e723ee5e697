/*
 * Scans a QR code from the camera or an album image, then either opens the decoded text in a web
 * page or returns it to the caller. The intent extra k_needresult picks the mode; when true, the
 * text comes back under k_result with RESULT_OK. Scanner callbacks and the album picker both lead
 * into handleResult, which vibrates, dispatches and finishes.
 */
package com.lt.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.ljbei.app.x903efg.R;
import com.lt.app.sdk.WebParams;
import com.lt.plugin.Callback;

import java.net.URLEncoder;

public class QrActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {
    private QRCodeView zxingView;
    private boolean needResult;
    private static String[] cameraPermissions={Manifest.permission.CAMERA};

    /**
     * The scanner starts only when camera permission is granted. It starts through startActivity
     * with no k_needresult extra, so a scanner opened here always takes the web-link path.
     */
    public static void openWithCameraPermission(final BaseActivity activity){
        activity.requestPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if(granted){
                    Intent intent=new Intent(activity,QrActivity.class);
                    activity.startActivity(intent);
                }
            }
        },R.string.rationale_ask_again,cameraPermissions);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_FullScreen);
        setContentView(R.layout.activity_qr);
        // Defaults to false, so an intent without the extra opens the result as a web link instead
        // of returning it.
        needResult = getIntent().getBooleanExtra("k_needresult", false);
        zxingView = findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
        findViewById(R.id.nav_back).setOnClickListener(this);
        findViewById(R.id.qr_album).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        zxingView.ʼ();
        zxingView.ʾ();


    }

    @Override
    protected void onStop() {
        zxingView.ʽ();
        zxingView.ʿ();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        zxingView.ˈ();
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        handleResult(result);

    }

    /**
     * 摄像头打开出现问题
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(QrActivity.this,getString(R.string.qr_error, App.getInstance().getAppName()), Toast.LENGTH_LONG).show();

    }

    /**
     * Every path ends in finish(), so each launch handles one result. If encoding or routing
     * throws, the error is only printed and the activity still closes.
     */
    private void handleResult(String result) {
        vibrate();
        if (!needResult) {
            //打开web链接
            try{
                // Encoding keeps characters such as & or spaces from breaking the query; for
                // example "a b&c" becomes qr/?x=a+b%26c.
                String encoded= URLEncoder.encode(result,"UTF-8");
                String url=App.getInstance().buildUrl("qr/?x="+encoded);
                WebParams webParams=new WebParams();
                webParams.showTitle= 11;
                AppRouter.open(this,url,webParams);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        } else {
            // The result is set before finish() so the caller receives it when this activity
            // closes.
            Intent intent = new Intent();
            intent.putExtra("k_result", result);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_back:
                finish();
                break;
            case R.id.qr_album:
                AlbumPicker.pick(this, new Callback<String>() {
                    @Override
                    public void onResult(String result) {
                        // A null or empty string means the image gave no code, so a message is
                        // shown and the scanner stays open.
                        if(TextUtils.isEmpty(result)){
                            AppRouter.showMessage(QrActivity.this, R.string.long_click_qr_failed);
                        }else{
                            handleResult(result);
                        }
                    }
                });
                break;
        }
    }
}
