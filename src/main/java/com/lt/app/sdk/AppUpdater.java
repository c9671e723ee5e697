/*
 * Offers an in-app upgrade when the remote configuration advertises a higher version code than the
 * running build, then downloads that APK and hands it to the installer. checkUpdate shows a prompt
 * the user cannot dismiss by tapping outside it, and only its positive button starts an
 * ApkDownloader. The downloader owns a progress dialog and the running download future. Its
 * progress callback updates the dialog in KiB, and its completion callback either reports failure
 * or passes the saved file path to AlbumPicker.installApk.
 */
package com.lt.app.sdk;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.ProgressCallback;
import com.ljbei.app.x903efg.R;
import com.lt.app.AlbumPicker;
import com.lt.app.App;
import com.lt.app.config.AppConfig;

import java.io.File;

public class AppUpdater {

    /**
     * Nothing is shown when the config, its version block, or a higher version code is missing.
     * For example, config.ver.code 12 against installed 11 shows the prompt, while 11 against 11
     * does not. The negative button has no callback, so choosing later only closes the dialog.
     */
    public static void checkUpdate(final Context context) {
        final AppConfig config = App.getConfig();
        if (config != null && config.ver != null && config.ver.code > App.getInstance().getVersionCode()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.newUpdateAvailable)
                    .content(config.ver.msg)
                    .cancelable(false)
                    .negativeText(R.string.update_later)
                    .positiveText(R.string.update_now)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            downloadApk(context, config.ver.apk);
                        }
                    })
                    .show();
        }
    }

    private static void downloadApk(Context context, String downloadUrl) {
        new ApkDownloader(context, downloadUrl).start();
    }

    /**
     * Keeps one download's dialog and future together so the cancel button and the completion
     * callback act on the same task; each downloadApk call makes a fresh instance.
     */
    private static class ApkDownloader {

        final Context context;
        final String downloadUrl;
        private MaterialDialog progressDialog = null;
        private com.koushikdutta.async.future.Future downloadTask = null;

        ApkDownloader(Context context, String downloadUrl) {
            this.context = context;
            this.downloadUrl = downloadUrl;
        }

        /**
         * The dialog is shown before the download is started, so a cancel press that happens
         * before downloadTask is assigned finds null and does nothing.
         */
        void start() {
            progressDialog = new MaterialDialog.Builder(context)
                    .title(R.string.newUpdateAvailable)
                    .content(R.string.downloading)
                    .progress(false, 0, true)
                    .cancelable(false)
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (downloadTask != null) downloadTask.cancel();
                        }
                    })
                    .show();

            // Every download is written to the same fixed file name in the app's external
            // Downloads folder, so repeated updates reuse one path.
            final String apkPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + "lt.ver.apk";

            downloadTask = com.koushikdutta.ion.Ion.with(context)
                    .load(downloadUrl)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long  total) {
                            // Sizes are shown in KiB: a total of 10,485,760 bytes gives a maximum
                            // of 10240.
                            progressDialog.setMaxProgress((int) total / 1024);
                            progressDialog.setProgress((int) downloaded / 1024);
                        }
                    }).write(new File(apkPath))
                    .setCallback(new com.koushikdutta.async.future.FutureCallback<File>() {

                        @Override
                        public void onCompleted(Exception e, File file) {
                            // An error, a missing file, or a file of 512 KiB (524,288 bytes) or
                            // less all count as a failed download.
                            if (e != null || file == null || !file.exists() || file.length() <= 512 * 1024) {
                                progressDialog.dismiss();
                                // The failure toast is skipped when the user pressed cancel, so
                                // only downloads that ended on their own are reported.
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
