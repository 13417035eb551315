/*
 * Asks the server for a newer app version and, where allowed, downloads the APK and installs it.
 * queryVersion parses the response and shows either a forced-upgrade dialog on overseas builds or
 * the update dialog. Accepting the update dialog calls downloadApp, which shows a progress dialog,
 * starts download and registers a network listener that pauses on loss and restarts on return.
 * When progress reaches the full length, installApk hands the file to the system installer through
 * a FileProvider URI. The downloadUrl, downloadPath, download and isStart fields are shared by all
 * these callbacks, so queryVersion must run before any download step.
 */
package com.welnevia.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welnevia.net.HttpClient;
import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.net.HttpCallback;

import java.io.File;

public class UpdateApp {
    private static final String TAG = "UpdateApp";
    /**
     * Set by queryVersion and used by every later step for the UI thread, the files dir and
     * starting intents.
     */
    private Activity activity;
    AppDownloadDialog downloadDialog;

    private String downloadUrl;
    private String downloadPath;
    private String versionName;

    private DownloadImpl download;
    /**
     * True while the transfer is meant to be running. The dialog button reads it to choose pause
     * or resume, and network loss resets it to false.
     */
    private boolean isStart;

    /**
     * Time in ms of the last accepted installApk call, used for the debounce there. The starting
     * value of 0 lets the first call through.
     */
    private long lastInstallTime = 0;

    public void queryVersion(Activity activity){
        this.activity = activity;

        HttpClient.checkVersion(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONHelper jsonHelper = new JSONHelper(data);
                JSONHelper dataHelper = jsonHelper.getJSONObject("data");
                // A missing or empty "data" object means there is no update, so nothing is shown.
                if(dataHelper == null || dataHelper.isEmpty()){
                    return;
                }
                int isForceUpgrade = dataHelper.getInt("is_force_upgrade",0);
                dataHelper.getString("force_upgrade_time");

                versionName = dataHelper.getString("version");
                downloadUrl = dataHelper.getString("download_url");
                String size = dataHelper.getString("size");
                String remark = dataHelper.getString("remark");

                // Overseas builds show only the simple dialog, and only when is_force_upgrade is
                // 1; they do not use the download URL. Other builds need a non-empty download_url
                // to offer the in-app download.
                if(AppConfig.getInstance().isOverseas()){
                    if(isForceUpgrade == 1){
                        // Dialogs are posted with runOnUiThread because they must be shown on the
                        // UI thread.
                        activity.runOnUiThread(() -> new AppUpdateSimpleDialog(activity).show());
                    }
                }else {
                    if (downloadUrl == null || downloadUrl.isEmpty()){
                        return;
                    }
                    activity.runOnUiThread(() -> showUpdateDialog(activity,versionName,downloadUrl,size,remark));
                }
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void showUpdateDialog(Activity activity, String versionName, String downloadUrl,String size,String description){
        AppUpdateDialog dialog = new AppUpdateDialog(activity, versionName, size, description);
        dialog.show();
        // Tapping download dismisses the update dialog before the progress dialog takes its place.
        dialog.setDownloadListener(v -> {
            dialog.dismiss();
            UpdateApp.this.downloadApp(activity,versionName,downloadUrl);
        });
    }

    private void downloadApp(Activity activity,String name,String url){
        downloadDialog = new AppDownloadDialog(activity);
        downloadDialog.show();
        // Closing the dialog before the install ends its wait for the network.
        downloadDialog.setOnDismissListener(d -> NetworkHelper.unregisterNetworkChangeListener(networkChangeListener));

        // Each tap flips isStart. While running it pauses and shows "Continue download" and
        // "Paused"; otherwise it resumes and shows "Downloading" and "Pause download".
        downloadDialog.setClick(v -> {
            if(isStart){
                downloadDialog.setButtonText("继续下载");
                downloadDialog.setStated("已暂停");
                download.pause(downloadUrl);
            }else{
                download.resume(downloadUrl);
                downloadDialog.setStated("正在下载");
                downloadDialog.setButtonText("暂停下载");
            }
            isStart = !isStart;
        });

        // Example: version "1.2.0" gives <files dir>/1.2.0.apk, in app-private storage.
        File file = activity.getFilesDir();
        String fileName = name+".apk";
        downloadPath = file.getAbsoluteFile()+"/"+fileName;
        download();

        // The listener is registered after the first enqueue, so download and downloadDialog are
        // already set when its callbacks run.
        NetworkHelper.registerNetworkChangeListener(networkChangeListener);
    }

    private void download(){
        // onNetworkAvailable also calls this, so each re-enqueue of the same URL and target file
        // resets isStart and the status text.
        isStart = true;
        downloadDialog.setStated("正在下载");
        downloadDialog.setButtonText("暂停下载");
        // Reads the downloadUrl and downloadPath fields, not method parameters, so both must be
        // set before this runs.
        download = DownloadImpl.getInstance(activity.getApplicationContext());
        download.url(downloadUrl)
                .target(new File(downloadPath))
                .setUniquePath(false)
                .setForceDownload(true)
                .setQuickProgress(true)
                .enqueue(new DownloadListenerAdapter() {
                    @Override
                    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, final long contentLength, Extra extra) {
                        super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
                        Log.e(TAG,"onStart: "+contentLength);
                        if(contentLength>0){
                            // Converts bytes to megabytes with two decimals. For example,
                            // 5,242,880 bytes gives 5242880/1024/1024 = 5.00, shown as "5.00MB".
                            String len = String.format("%.2f",contentLength/1024f/1024f);
                            downloadDialog.setSpeed("",len+"MB");
                        }
                    }

                    @Override
                    public void onProgress(String url, final long downloaded, final long length, long usedTime) {
                        super.onProgress(url, downloaded, length, usedTime);
                        activity.runOnUiThread(() -> {
                            String nowLen = String.format("%.2f",downloaded/1024f/1024f);
                            downloadDialog.setSpeed(nowLen+"MB",String.format("%.2f",length/1024f/1024f)+"MB");
                             // Fraction complete, e.g. 2,621,440 of 5,242,880 bytes gives 0.5. The
                             // float cast keeps the division from truncating to 0.
                             downloadDialog.setProgress((float) downloaded / length);
                             // Completion is detected here, when downloaded equals length, and not
                             // in onResult. The task is cancelled, the dialog gets installApk as
                             // its done action, and installApk also runs at once.
                             if(downloaded == length){
                                   download.cancel(downloadUrl);

                                   downloadDialog.downloadDone(() -> installApk());
                                   installApk();
                             }
                        });
                     }

                    @Override
                    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        // onResult only logs the outcome and the file size, then returns the
                        // adapter's default.
                        Log.i(TAG,"onResult"+"  path:"+path+" url:"+url+" length:"+ new File(path.getPath()).length());
                        return super.onResult(throwable, path, url, extra);
                    }
                });
    }

    /**
     * Losing the network pauses the task and marks it stopped. Regaining the network re-enqueues
     * it through download(), which resets isStart and the status text.
     */
    private NetworkHelper.NetworkChangeListener networkChangeListener = new NetworkHelper.NetworkChangeListener() {
        @Override
        public void onNetworkAvailable(Network network) {
            download();
            downloadDialog.setButtonText("暂停下载");
        }

        @Override
        public void onNetworkLost(Network network) {
            download.pause(downloadUrl);
            downloadDialog.setButtonText("继续下载");
            isStart = false;
        }
    };

    private void installApk(){
        // Ignore repeated calls within a short interval
        if(System.currentTimeMillis() - lastInstallTime < 200)
        {
            return;
        }
        // Example: calls at 1000 ms and 1150 ms drop the second one, since 150 < 200; a call at
        // 1250 ms goes through.
        lastInstallTime = System.currentTimeMillis();
        // Once installing starts, the network no longer needs watching, so the listener is removed
        // here as well as when the dialog closes.
        NetworkHelper.unregisterNetworkChangeListener(networkChangeListener);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // downloadPath is a bare file path, so the parsed URI's path is that same string.
        Uri uri = Uri.parse(downloadPath);
        File file =new File(uri.getPath());
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers this file's
        // directory.
        Uri uriForFile = FileProvider.getUriForFile(activity, PackageHelper.getPackageName()+".fileprovider",file);
        intent.setDataAndType(uriForFile,"application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Handles the result for permission request code 1. It unregisters itself, then installs if
     * the first permission was granted and otherwise opens settings. An empty grantResults array
     * counts as denied.
     */
    private ActivityLifecycleCallback lifecycleCallback = new ActivityLifecycleCallback() {
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                               int[] grantResults) {
            super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            if(requestCode == 1){
                Common.get().unregisterLifecycleCallback(lifecycleCallback);
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    installApk();
                }else {
                    toSetting();
                }
            }
        }
    };

    /**
     * Shows a long toast saying install permission must be granted to update the app, then opens
     * this app's details page in system settings. A failure to start it is only printed.
     */
    private void toSetting() {
        try {
            Toast.makeText(activity,"需要授予安装权限，才能更新APP",Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package",activity.getPackageName(),null));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
