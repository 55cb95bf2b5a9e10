/*
 * Downloads an APK with OkHttp while a non-cancellable progress dialog is showing, then opens the
 * system installer on the saved file. showDialog must run first and on the main thread, because it
 * creates the dialog that every later step touches. The network callback and the file copy run on
 * an OkHttp worker thread, and every UI change is posted through the main-looper handler. Both
 * success and failure end by dismissing the dialog.
 */
package com.soltera.marshmallow.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本：downloads the APK into StoragePaths.apkDir with a progress dialog, then hands it to
 * the package installer.
 */
public class ApkUpdater {
    /**
     * A fixed name, so each download overwrites the previous file in the directory.
     */
    private static final String APK_NAME = "marshmallow.apk";

    private Activity activity;
    private String apkUrl;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper because the OkHttp callbacks run off the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ApkUpdater(Activity activity, String apkUrl) {
        this.activity = activity;
        this.apkUrl = apkUrl;
    }

    public void showDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(AppUtils.getString(R.string.apk_download_title));
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        download();
    }

    private void download() {
        Request request;
        try {
            // A malformed or null URL makes the builder throw; that goes through the same failure
            // path, so the dialog still closes.
            request = new Request.Builder().url(apkUrl).build();
        } catch (RuntimeException e) {
            onDownloadFailed(e);
            return;
        }
        HttpManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Turns non-2xx statuses into failures so an error body is never saved as
                        // the APK.
                        throw new IOException("HTTP " + response.code());
                    }
                    File file = save(response);
                    onDownloaded(file);
                } catch (IOException e) {
                    onDownloadFailed(e);
                } finally {
                    // Closing the response also releases the body stream that save reads from.
                    response.close();
                }
            }
        });
    }

    private File save(Response response) throws IOException {
        File dir = new File(StoragePaths.apkDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, APK_NAME);
        // contentLength is -1 when the server sends no length; the bar then stays at 0 until
        // onDownloaded sets it to 100.
        long total = response.body().contentLength();
        long done = 0;
        int lastPercent = -1;
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    // Multiplying before dividing keeps whole percents: 8192 bytes of a
                    // 4,000,000-byte file is 0. An update is posted only when the percent changes,
                    // so at most 101 runnables reach the main thread.
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(percent);
                            }
                        });
                    }
                }
            }
        } finally {
            // Only the output stream is closed here; a read or write error propagates to
            // onResponse, which reports the failure.
            out.close();
        }
        return file;
    }

    private void onDownloaded(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(100);
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package-archive MIME type is what routes this intent to the installer.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    private void onDownloadFailed(Exception e) {
        // Logged on the calling thread, before the UI work is posted.
        Logger.log("main", "ApkUpdater download failed: " + e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                ToastUtils.show(AppUtils.getString(R.string.apk_download_fail), Toast.LENGTH_LONG);
            }
        });
    }
}
