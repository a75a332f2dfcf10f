/*
 * Runs ExoPlayer's background download service for the app. It takes the shared DownloadManager
 * from MainApp and shows a foreground progress notification while downloads run. When a download
 * ends, it posts a separate completion or failure notification. On every notification, tapping
 * returns to MainActivity, and the label comes from the UTF-8 text stored in each download
 * request's data.
 */
package com.lanvedex.play.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class BookDownloadService extends DownloadService {

    public static final int JOB_ID = 1;
    public static final int FOREGROUND_NOTIFICATION_ID = 675;

    public DownloadNotificationHelper notificationHelper;
    public static final String CHANNEL_ID = "download_channel";


    public BookDownloadService() {
        // Passes the foreground notification id 675 and a 1000 ms update interval, and registers
        // the download channel under this channel id and the name resource.
        super(FOREGROUND_NOTIFICATION_ID, 1000L,
                CHANNEL_ID, R.string.exo_download_notification_channel_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper must use the same channel id as the one the constructor registered, so that
        // progress, completion and failure notifications all land in one channel.
        notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
    }


    @Override
    public PlatformScheduler getScheduler() {
        // Uses a JobScheduler-based scheduler with job id 1 only on Lollipop and later. Older
        // releases get null, so no platform scheduler is provided there.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public DownloadManager getDownloadManager() {
        // The manager is owned by the application object, so the service and the rest of the app
        // work on the same download queue. This cast requires the manifest's application class to
        // be MainApp.
        MainApp mainApp = (MainApp) getApplication();
        return mainApp.getDownloadManager();
    }

    @Override
    public Notification getForegroundNotification(List<Download> downloads) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This intent uses the same request code (JOB_ID) and FLAG_UPDATE_CURRENT as the one in
        // onDownloadChanged, so both resolve to one shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                JOB_ID,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The message counts every download passed in. For example, three entries give "Loading
        // files 3".
        return notificationHelper.buildProgressNotification(this, R.drawable.ic_stat_downloader, pendingIntent, "Loading files " + downloads.size(), downloads);
    }

    @Override
    public void onDownloadChanged(Download download) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                JOB_ID,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        byte[] data = download.request.data;
        // The request's data holds the display name as UTF-8 bytes. Null or empty data gives an
        // empty name.
        String name = (data != null && data.length > 0)
                ? Util.fromUtf8Bytes(data)
                : "";

        Notification notification;
        int notificationId;
        switch (download.state) {
            case Download.STATE_COMPLETED:
                notification = notificationHelper.buildDownloadCompletedNotification(this,
                        R.drawable.ic_stat_complete,
                        pendingIntent,
                        name);
                // Completed downloads use id 676 and failed ones use id 674. Both differ from the
                // foreground id 675, so these notices stay after the progress notification is
                // removed. Each new completion or failure replaces the previous notice of the same
                // kind.
                notificationId = FOREGROUND_NOTIFICATION_ID + 1;
                break;
            case Download.STATE_FAILED:
                if (name.isEmpty()) {
                    // A failure with no stored name still gets a visible label.
                    name = "Error loading!";
                }

                notification = notificationHelper.buildDownloadFailedNotification(this,
                        R.drawable.ic_stat_downerr,
                        pendingIntent,
                        name);
                notificationId = FOREGROUND_NOTIFICATION_ID - 1;
                break;
            default:
                // Queued, downloading, stopped and other states post nothing here. The foreground
                // notification covers them.
                return;
        }

        NotificationUtil.setNotification(this, notificationId, notification);
    }
}
