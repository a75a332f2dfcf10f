/*
 * Robolectric tests deliver pushes to AudioknigiOnlineNotificationService by starting it with the
 * extender action and title, body and launch URL extras. They inspect the notification under id
 * 99, the preferences and the broadcasts. A new-book push posts only with notificationnew on; it
 * counts in Book_count, keeps its title in NewBooks and broadcasts a badge count. The announcement
 * title posts with the setting off and opens its link, and the block title only stores its body.
 * Another test calls the push library's open callback directly to check what a tapped push starts.
 */
package com.lanvedex.play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioknigiOnlineNotificationServiceTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * A push with this title is treated as an announcement and not as a new book.
     */
    private static final String ANNOUNCEMENT = "ДляпользователейAudiobooks!";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

    @Test
    public void newBookPushShowsItAndCountsOne() {
        // A launcher that shows badges.
        ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.Badges");
        shadowOf(AppHost.app().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        prefs.edit().putBoolean("notificationnew", true).apply();
        push("The Silver Compass", "A new adventure", "http://www.loyalbooks.com/book/The_Silver_Compass");
        Notification shown = posted();
        assertEquals("The Silver Compass", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new adventure", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, prefs.getInt("Book_count", 0));
        assertEquals("The Silver Compass", prefs.getString("NewBooks", null));
        List<Intent> broadcasts = shadowOf(AppHost.app()).getBroadcastIntents();
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
    }

    @Test
    public void secondNewBookPushStacksTitles() {
        prefs.edit().putBoolean("notificationnew", true).apply();
        push("The Silver Compass", "A new adventure", "http://www.loyalbooks.com/book/The_Silver_Compass");
        push("Evening Verses", "New poems", "http://www.loyalbooks.com/book/Evening_Verses");
        assertEquals(2, prefs.getInt("Book_count", 0));
        View big = posted().bigContentView.apply(AppHost.app(), null);
        assertEquals("New books 2", text(big, R.id.status_bar_title));
        assertEquals("Evening Verses\nThe Silver Compass", text(big, R.id.status_bar_opisanie));
        ImageView art = big.findViewById(R.id.status_bar_book_art);
        assertEquals(R.drawable.books, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newBookPushWithSettingOffPostsNothing() {
        // notificationnew was never set, so the service treats it as off.
        push("The Silver Compass", "A new adventure", "http://www.loyalbooks.com/book/The_Silver_Compass");
        assertNull(posted());
    }

    @Test
    public void announcementIsPostedWithSettingOffAndOpensItsLink() throws Exception {
        push(ANNOUNCEMENT, "Read this", "http://www.loyalbooks.com/news");
        posted().contentIntent.send();
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.loyalbooks.com/news", opened.getDataString());
        assertFalse(prefs.contains("Book_count"));
    }

    @Test
    public void blockPushOnlyStoresItsBodyAndAnUntitledPushIsShown() {
        prefs.edit().putBoolean("notificationnew", true).apply();
        push("блоккниг", "The Crooked Stair", "http://www.loyalbooks.com");
        assertNull(posted());
        assertEquals("The Crooked Stair", prefs.getString("blockbook", null));
        push(null, "Plain news", "http://www.loyalbooks.com");
        assertEquals("Plain news", posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("The Crooked Stair", prefs.getString("blockbook", null));
    }

    @Test
    public void openedPushBringsAppForwardOrOpensAnnouncementLink() {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = "The Silver Compass";
        OneSignal.notificationOpened(payload);
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        payload.title = ANNOUNCEMENT;
        payload.launchURL = "http://www.loyalbooks.com/news";
        OneSignal.notificationOpened(payload);
        opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.loyalbooks.com/news", opened.getDataString());
    }

    /**
     * Delivers a push to the app's extender service as the push service does.
     */
    private void push(String title, String body, String launchUrl) {
        AppHost.app().startService(new Intent(NotificationExtenderService.ACTION)
                .setClass(AppHost.app(), AudioknigiOnlineNotificationService.class)
                .putExtra("title", title).putExtra("body", body).putExtra("launchURL", launchUrl));
        // Settling lets the service handle the intent before the caller asserts.
        host.settle();
    }

    private static Notification posted() {
        // Reads the notification posted under id 99, or null when none has been posted.
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(99);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
