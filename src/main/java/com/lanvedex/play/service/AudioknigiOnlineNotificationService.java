/*
 * Intercepts OneSignal push messages and chooses which of them to show and how they look.
 * onNotificationProcessing fills the title, body and launch-URL fields from the payload. It then
 * builds an extender that either stores the body, shows an alert that opens the URL, or shows a
 * "new books" notification whose running count and title list are kept in the default
 * SharedPreferences. A message is shown only through displayNotification, when the
 * "notificationnew" setting is on or the title equals the special alert literal. Every message
 * returns true.
 */
package com.lanvedex.play.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.crashlytics.android.Crashlytics;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.shortcutbadger.ShortcutBadger;

/**
 * The fields are set in onNotificationProcessing and read later by the anonymous extender. The
 * extender therefore sees whichever payload last wrote them on this service instance.
 */
public class AudioknigiOnlineNotificationService extends NotificationExtenderService {
    public String title;
    public String opisanie;
    public String url;
    public RemoteViews views;
    public RemoteViews bigViews;
    public SharedPreferences mSettings;

    public AudioknigiOnlineNotificationService() {

    }

    /**
     * Starts at 1 and is only reassigned inside the default case. After that, it holds the last
     * count written to "Book_count" by this instance.
     */
    public int count=1;

    @Override
    public boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        Context context = getApplicationContext();
        views = new RemoteViews(getPackageName(), R.layout.bar_service);
        bigViews = new RemoteViews(getPackageName(), R.layout.bar_service_expanded);

        // The extender writes the "blockbook", "NewBooks" and "Book_count" keys in this store.
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);

        OSNotificationPayload payload = receivedResult.payload;
        title = payload.title;

        opisanie = payload.body;
        url = payload.launchURL;

        NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
        // Every displayed push reuses notification id 99, so a new one replaces the one already
        // shown instead of stacking.
        overrideSettings.androidNotificationId = 99;
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                try {
                    // If the URL, title or body is missing, the builder is returned untouched, and
                    // none of the custom layout, intent or counters below is applied.
                    if (url != null && title != null && opisanie != null) {

                        switch (title) {
                            case "блоккниг":
                                if (mSettings != null) mSettings.edit().putString("blockbook", opisanie).apply();
                                break;
                            case "ДляпользователейAudiobooks!":
                                // For the special alert title, tapping opens the push's launch URL
                                // in a viewer activity. The count view is hidden in both layouts
                                // because a count has no meaning for this alert.
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setData(Uri.parse(url));
                                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, viewIntent, 0);
                                views.setViewVisibility(R.id.count_book, View.GONE);
                                bigViews.setViewVisibility(R.id.count_book, View.GONE);
                                views.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                                bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                                views.setTextViewText(R.id.status_bar_title, "Важно!");
                                bigViews.setTextViewText(R.id.status_bar_title, "Важно!");
                                views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                builder.setContentIntent(contentIntent2)
                                        .setSmallIcon(R.drawable.ic_stat_music)
                                        .setCustomContentView(views)
                                        .setCustomBigContentView(bigViews)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setContentTitle(title)
                                        .setContentText(opisanie)
                                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                        .setAutoCancel(true);
                                break;
                            default:
                                Intent notificationIntent = new Intent(context, MainActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                                String info;
                                // Accumulates only when both keys already exist. For example, with
                                // Book_count 3, NewBooks "A" and a new title "B", NewBooks becomes
                                // "B\nA", the count becomes 4, and the badge shows 4.
                                if (mSettings != null && mSettings.contains("Book_count") && mSettings.contains("NewBooks")) {

                                    String newBooks = mSettings.getString("NewBooks", "");
                                    count = mSettings.getInt("Book_count", 0);
                                    // The newest title goes first, so the description lists books
                                    // from newest to oldest.
                                    newBooks = title + "\n" + newBooks;
                                    info=newBooks;
                                    mSettings.edit().putString("NewBooks", newBooks).apply();
                                    count++;
                                    mSettings.edit().putInt("Book_count", count).apply();

                                    if(ShortcutBadger.isBadgeCounterSupported(context)) {
                                        ShortcutBadger.applyCount(context, count);
                                    }
                                } else {
                                    // On the first accumulation, the current field value of count
                                    // (1 on a fresh instance) and the title alone seed the two
                                    // keys. Later pushes then take the branch above.
                                    info=title;
                                    if(mSettings!=null) {
                                        mSettings.edit().putInt("Book_count", count).apply();
                                        mSettings.edit().putString("NewBooks", title).apply();
                                    }

                                    if(ShortcutBadger.isBadgeCounterSupported(context)) {
                                        ShortcutBadger.applyCount(context, count);
                                    }
                                }

                                // The collapsed layout hides the art view. The image calls below
                                // change its source but not its visibility, so only the expanded
                                // layout shows the art.
                                views.setViewVisibility(R.id.status_bar_book_art, View.GONE);
                                views.setTextViewText(R.id.count_book, Integer.toString(count));
                                bigViews.setTextViewText(R.id.count_book, Integer.toString(count));

                                // With several new books, the title shows the book_new string plus
                                // the count, and the description shows the accumulated list. With
                                // one book, the title itself is the heading and the push body is
                                // the description.
                                if (count>1) {
                                    views.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                    bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                    views.setTextViewText(R.id.status_bar_title, getString(R.string.book_new)+" "+count);
                                    bigViews.setTextViewText(R.id.status_bar_title, getString(R.string.book_new)+" "+count);
                                    views.setTextViewText(R.id.status_bar_opisanie, info);
                                    bigViews.setTextViewText(R.id.status_bar_opisanie, info);

                                }else {
                                    views.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                    bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                    views.setTextViewText(R.id.status_bar_title, info);
                                    bigViews.setTextViewText(R.id.status_bar_title, info);
                                    views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                    bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                }

                                // Tapping brings MainActivity to the front. With CLEAR_TOP and
                                // SINGLE_TOP set, an existing instance is reused rather than
                                // stacked.
                                builder.setContentIntent(contentIntent)
                                        .setSmallIcon(R.drawable.ic_stat_music)
                                        .setCustomContentView(views)
                                        .setCustomBigContentView(bigViews)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setContentTitle(title)
                                        .setContentText(opisanie)
                                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                        .setAutoCancel(true);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.setString("HGHHGJ","NOTIFICATIONONESIGNAL");
                    Crashlytics.logException(e);
                }
                return builder;
            }
        };

        // Because && binds tighter than ||, this reads as (settings exist and "notificationnew" is
        // true) or (the title equals the special alert literal). The alert therefore shows even
        // when new-book notifications are turned off.
        if (mSettings!=null && mSettings.getBoolean("notificationnew",false) || title !=null && !title.isEmpty() &&
                title.equals("ДляпользователейAudiobooks!")) {
            // "блоккниг" pushes are never displayed, so the extender never sees them: their body
            // is stored here.
            if(!"блоккниг".equals(title)) {
                displayNotification(overrideSettings);
            } else if (mSettings != null) {
                mSettings.edit().putString("blockbook", opisanie).apply();
            }
            return true;
        } else {
            // Return true to stop the notification from displaying.
            return true;
        }

    }
}
