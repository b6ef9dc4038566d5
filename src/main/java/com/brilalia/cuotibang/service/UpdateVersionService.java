/*
 * Downloads one update package in the background and shows its progress in a single ongoing
 * notification built on a custom layout. onStartCommand reads a DownloadItemBean from the intent
 * and, unless a download is already running, startDownload posts the notification and starts a
 * worker thread. The worker streams the URL into a temp file, sends percent steps to the handler,
 * and moves the file to save_path only when its length equals total_size. The handler updates the
 * notification; on success it opens the installer and stops the service, and on failure a tap on
 * the notification makes the receiver restart the download with the same apkInfo.
 */
package com.brilalia.cuotibang.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.entity.DownloadItemBean;
import com.brilalia.cuotibang.util.FileUtils;
import com.brilalia.cuotibang.util.SpocketHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateVersionService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so the static getter returns null whenever the
     * service is not alive.
     */
    private static UpdateVersionService service = null;
    /**
     * Static, so it outlives the instance; it is cleared only by the handler on SUCCESS or FAILED,
     * or by startDownload when there is no apkInfo.
     */
    public static boolean isDownloading = false;
    /**
     * Empty array used only as the monitor object for onStartCommand.
     */
    private int[] lock = new int[]{};
    /**
     * Kept after a failure, so a retry from the receiver needs no new intent.
     */
    private DownloadItemBean apkInfo = null;
    private Notification notification;
    private NotificationManager notificationManager;
    public final static String UPDATE_STATUS_ACTION = "UpdateVersionService.UPDATE_STATUS_ACTION";
    private NotificationReceiver notificationReceiver;

    /**
     * Message codes shared by the worker thread and the handler; PROGRESS carries the percent step
     * in arg1.
     */
    private final int PROGRESS = 0;
    private final int SUCCESS = 1;
    private final int FAILED = 2;

    public static UpdateVersionService getUpdateVersionServiceInstance() {
        return service;
    }

    public UpdateVersionService() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = UpdateVersionService.this;
        // One Notification object is reused for every update, and every notify call uses the same
        // id, so each post replaces the last one on screen.
        notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.contentView = new RemoteViews(this.getPackageName(), R.layout.download_item);
        Log.i("onCreate Notification", "notification.flags" + notification.flags);
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

        // Tapping the notification sends this broadcast to the receiver registered below, which
        // acts only when no download is running, so after a failure the tap works as a retry.
        Intent nullIntent = new Intent(UPDATE_STATUS_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UpdateVersionService.this, 0, nullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerMessageReceiver();
    }

    @Override
    public void onDestroy() {
        service = null;
        // The receiver is registered in onCreate, so it is unregistered here to match.
        if (notificationReceiver != null)
            unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    public void registerMessageReceiver() {
        notificationReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(200);
        filter.addAction(UPDATE_STATUS_ACTION);
        registerReceiver(notificationReceiver, filter);
    }

    private void startDownload() {

        // With no apkInfo nothing is started and the flag stays false, so a later start command
        // can try again.
        if (apkInfo != null) {
            isDownloading = true;
            notification.tickerText = "准备下载";
            notification.contentView.setTextViewText(R.id.download_title, apkInfo.title);
            notification.contentView.setTextViewText(R.id.download_progress, "准备下载");
            // Max is 100 so the percent step from PROGRESS messages can be passed in directly.
            notification.contentView.setProgressBar(R.id.download_progressbar, 100, 0, false);
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 5000; //闪光时间，毫秒
            notification.when = System.currentTimeMillis();
            notificationManager.notify(MyApplication.UPDATE_VERSION_NOTIFICATION_ID, notification);
            // Network and file work run off the main thread; results come back only as handler
            // messages.
            new Thread(new downloadRunable()).start();
        } else {
            isDownloading = false;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // isDownloading is checked and then set inside startDownload under the same lock, so
            // two start commands cannot both launch a worker.
            synchronized (lock) {
                if (!isDownloading) {
                    Log.i("onStartCommand", "download now");
                    // If intent is null this throws, the catch below logs it, and nothing starts.
                    apkInfo = (DownloadItemBean) intent.getSerializableExtra("download");
                    startDownload();
                } else {
                    Log.i("onStartCommand", "is downloading");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY_COMPATIBILITY;

    }

    private class downloadRunable implements Runnable {

        public void run() {
            try {
                File save_file = new File(apkInfo.save_path);

                // The download goes to a temp file first, so save_path only ever receives a file
                // of the expected size.
                File tmp_file = FileUtils.createTempFile("IS", ".tmp");
                long download_size = downloadApkFile(apkInfo.url, tmp_file);
                // A short read, for example 600 of 1000 bytes after a dropped connection, returns
                // 600 here, so the temp file is deleted and FAILED is sent.
                if (apkInfo.total_size == download_size) {
                    if (!save_file.getParentFile().exists())
                        save_file.getParentFile().mkdirs();
                    // If renaming fails the temp file is deleted and the code falls through to
                    // FAILED.
                    if (tmp_file.renameTo(save_file)) {
                        notification.contentView.setProgressBar(R.id.download_progressbar, 100, 100, false);
                        handler.sendEmptyMessage(SUCCESS);
                        return;
                    }
                    tmp_file.delete();
                } else
                    tmp_file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a size mismatch, a failed rename or any exception.
            handler.sendEmptyMessage(FAILED);
        }
    }

    /**
     * Streams url into file while posting PROGRESS messages and returns the number of bytes
     * written; network errors are caught and logged, so the caller sees them only as a smaller
     * count.
     */
    private long downloadApkFile(String url, File file) throws Exception {
        int downloadCount = 0;
        int currentSize = 0;
        long totalSize = 0;
        int updateTotalSize = 0;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL myURL = new URL(url);
            httpConnection = (HttpURLConnection) myURL.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            updateTotalSize = httpConnection.getContentLength();
            Log.i("downloadApkFile", "apk total size:" + updateTotalSize);
            // Only 404 is treated as an error here; other status codes go on to read the body.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Passing false overwrites anything already in the file.
            fos = new FileOutputStream(file, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // The percent minus one is compared with the step count, and the count rises by at
                // most one per 4096-byte chunk. Example: with a content length of 100000, after
                // three chunks (12288 bytes) the percent is 12, 12-1=11 > 1, so the step becomes
                // 2, and it keeps climbing one per chunk until it is within one of the real
                // percent.
                if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
                    downloadCount++;
                    Log.i("downloadApkFile", "downloadCount:" + downloadCount);
                    Message msg = handler.obtainMessage();
                    msg.what = PROGRESS;
                    msg.arg1 = downloadCount;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case SUCCESS:
                        //更新成功
                        isDownloading = false;
                        notification.tickerText = "下载完成";
                        notification.contentView.setTextViewText(R.id.download_progress, "点击安装");
                        Uri uri = Uri.fromFile(new File(apkInfo.save_path));
                        //启动安装界面
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // Tapping the finished notification opens the package installer for the
                        // saved file.
                        PendingIntent getInt = PendingIntent.getActivity(UpdateVersionService.this, 0, intent, 0);
                        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT
                                | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.ledARGB = Color.BLUE;
                        notification.ledOnMS = 5000; //闪光时间，毫秒
                        notification.contentIntent = getInt;
                        notification.when = System.currentTimeMillis();
                        SpocketHelper.openApk(uri, UpdateVersionService.this);
                        break;
                    case PROGRESS:
                        notification.contentView.setProgressBar(R.id.download_progressbar, 100, msg.arg1, false);
                        notification.contentView.setTextViewText(R.id.download_progress, msg.arg1 + "%");
                        break;
                    case FAILED:
                        isDownloading = false;
                        notification.tickerText = "下载失败";
                        notification.when = System.currentTimeMillis();
                        notification.ledARGB = Color.BLUE;
                        notification.ledOnMS = 5000; //闪光时间，毫秒
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.contentView.setTextViewText(R.id.download_progress, "点击重试");
                        //下载失败
                        break;
                }

                // Every message, including each PROGRESS step, reposts the notification under the
                // same id.
                notificationManager.notify(MyApplication.UPDATE_VERSION_NOTIFICATION_ID, notification);
                // Only success stops the service; after a failure it stays alive so its receiver
                // can take the retry broadcast.
                if (msg.what == SUCCESS) {
                    UpdateVersionService.this.stopSelf();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATE_STATUS_ACTION.equals(action)) {
                // Broadcasts that arrive while a download runs are ignored, so taps during
                // progress do nothing.
                if (!isDownloading)
                    startDownload();
            }
        }
    }
}
