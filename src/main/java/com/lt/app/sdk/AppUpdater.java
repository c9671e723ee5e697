package com.lt.app.sdk;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.d.b.w;
import com.ljbei.app.x903efg.R;
import com.lt.app.AlbumPicker;
import com.lt.app.App;
import com.lt.app.config.AppConfig;

import java.io.File;

public class AppUpdater {

    public static void checkUpdate(final Context context) {
        final AppConfig config = App.getConfig();
        if (config != null && config.ver != null && config.ver.code > App.getInstance().getVersionCode()) {
            new MaterialDialog.Builder(context)
                    .ʻ(R.string.newUpdateAvailable)
                    .ʼ(config.ver.msg)
                    .ʻ(false)
                    .ʾ(R.string.update_later)
                    .ʽ(R.string.update_now)
                    .ʻ(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            downloadApk(context, config.ver.apk);
                        }
                    })
                    .ʽ();
        }
    }

    private static void downloadApk(Context context, String downloadUrl) {
        new ApkDownloader(context, downloadUrl).start();
    }

    private static class ApkDownloader {

        final Context context;
        final String downloadUrl;
        private MaterialDialog progressDialog = null;
        private com.d.a.b.e downloadTask = null;

        ApkDownloader(Context context, String downloadUrl) {
            this.context = context;
            this.downloadUrl = downloadUrl;
        }

        void start() {
            progressDialog = new MaterialDialog.Builder(context)
                    .ʻ(R.string.newUpdateAvailable)
                    .ʼ(R.string.downloading)
                    .progress(false, 0, true)
                    .ʻ(false)
                    .ʾ(R.string.cancel)
                    .ʼ(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (downloadTask != null) downloadTask.ʼ();
                        }
                    })
                    .ʽ();

            final String apkPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + "lt.ver.apk";

            downloadTask = com.d.b.k.ʻ(context)
                    .ʾ(downloadUrl)
                    .ʾ(new w() {
                        @Override
                        public void ʻ(long downloaded, long  total) {
                            progressDialog.ʼ((int) total / 1024);
                            progressDialog.ʻ((int) downloaded / 1024);
                        }
                    }).ʼ(new File(apkPath))
                    .ʻ(new com.d.a.b.f<File>() {

                        @Override
                        public void ʻ(Exception e, File file) {
                            if (e != null || file == null || !file.exists() || file.length() <= 512 * 1024) {
                                progressDialog.dismiss();
                                if (!downloadTask.isCancelled()) {
                                    // 下载失败
                                    Toast.makeText(context, R.string.down_file_fail, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // 跳转到安装界面
                                progressDialog.dismiss();
                                AlbumPicker.installApk(context, apkPath);
                            }
                        }
                    });
        }

    }

}
