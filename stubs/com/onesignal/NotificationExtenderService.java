// Stands in for OneSignal's NotificationExtenderService (OneSignal 3.x, not resolvable). A push arrives
// as the push service delivers it: an intent with the action ACTION ("com.onesignal.NotificationExtender")
// and the extras EXTRA_TITLE ("title"), EXTRA_BODY ("body") and EXTRA_LAUNCH_URL ("launchURL"), all
// Strings. onStartCommand builds the OSNotificationReceivedResult and calls onNotificationProcessing;
// displayNotification builds the notification for that push, lets the extender shape it and posts it.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Random;

public abstract class NotificationExtenderService extends Service {
    public static final String ACTION = "com.onesignal.NotificationExtender";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_LAUNCH_URL = "launchURL";
    private static final String CHANNEL_ID = "push";

    private OSNotificationPayload currentPayload;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.title = intent.getStringExtra(EXTRA_TITLE);
            payload.body = intent.getStringExtra(EXTRA_BODY);
            payload.launchURL = intent.getStringExtra(EXTRA_LAUNCH_URL);
            currentPayload = payload;
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = payload;
            // The returned value is ignored here, so nothing is shown unless the subclass calls
            // displayNotification itself; in OneSignal, returning false makes the SDK show the
            // notification on its own.
            onNotificationProcessing(result);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(currentPayload.title)
                .setContentText(currentPayload.body)
                .setAutoCancel(true);
        Integer id = null;
        if (overrideSettings != null) {
            if (overrideSettings.extender != null) {
                builder.extend(overrideSettings.extender);
            }
            id = overrideSettings.androidNotificationId;
        }
        manager.notify(id != null ? id : new Random().nextInt(), builder.build());
    }
}
