/*
 * Drives MediaService the way an outside media browser would: connect hands the service's binder
 * to a MediaBrowserCompat, and the tests then subscribe to media ids through load, which waits for
 * the children and unsubscribes again. Playback is observed in three ways: the PlayOrPause
 * broadcasts collected in statuses, the URLs that pass through the app's OkHttp client collected
 * in requests, and the PlaylistManager's position and progress. play clears statuses before
 * loading a book, so a "play" left over from earlier cannot end its wait. Saved progress is read
 * back from the default shared preferences under keys built from the book's URL.
 */
package com.lanvedex.play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.manager.PlaylistManager;
import com.lanvedex.play.playlistcore.manager.BasePlaylistManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A media browser client (as a car or watch would bind it) browsing MediaService against the
 * stand-in site, and the playback it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    /**
     * GENRE is the first child of the root, and BOOK is the fourth item on that genre's first
     * page.
     */
    static final String GENRE = "http://www.loyalbooks.com/genre/Adventure";
    static final String BOOK = "http://www.loyalbooks.com/book/Winds_over_Karst";
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Filled in arrival order by the receiver registered in connect; only play and the tests
     * themselves clear it.
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * Every URL sent through the recording client, kept for the whole test so later assertions can
     * check which chapter files were fetched.
     */
    final List<String> requests = new ArrayList<>();
    PlaylistManager pm;
    MediaService service;
    MediaBrowserCompat browser;

    @Before
    public void connect() {
        AppHost.addMp3Decoder();
        MainApp app = (MainApp) AppHost.app();
        // Records what goes out through the app's own OkHttp client (the player's data sources take it).
        app.okHttpClient = app.okHttpClient.newBuilder().addInterceptor(chain -> {
            requests.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }).build();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter("PlayOrPause"));
        pm = app.getPlaylistManager();
        service = host.service(MediaService.class);
        ComponentName name = new ComponentName(app, MediaService.class);
        // Robolectric does no real binding: this makes bindService for the component return this
        // service instance's binder, so the browser created next talks to it.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect is asynchronous, so the tests only start once isConnected reports true.
        host.waitFor("connected", browser::isConnected);
    }

    /**
     * Subscribes, waits for the first onChildrenLoaded, then unsubscribes so a later notification
     * for the same id cannot add more items to a list already returned.
     */
    List<MediaBrowserCompat.MediaItem> load(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // A one-element array because the anonymous callback can only capture effectively final
        // locals.
        boolean[] done = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                done[0] = true;
            }
        });
        host.waitFor(parentId, () -> done[0]);
        browser.unsubscribe(parentId);
        return items;
    }

    static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    /**
     * Loading a book id both lists its chapters and starts playback; the method returns only after
     * a "play" status has been broadcast.
     */
    List<MediaBrowserCompat.MediaItem> play(String book) {
        statuses.clear();
        List<MediaBrowserCompat.MediaItem> chapters = load(book);
        host.waitFor("playing", () -> statuses.contains("play"));
        return chapters;
    }

    /** What the notification's buttons send. */
    void request(String action) {
        AppHost.app().startService(pm.buildRequestIntent(action));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    /**
     * Does not clear statuses, so it relies on no earlier "pause" being present; play's clear
     * guarantees that when play comes first.
     */
    void pause() {
        pm.invokePausePlay();
        host.waitFor("paused", () -> statuses.contains("pause"));
    }

    @Test
    public void rootGivesTheGenres() {
        List<MediaBrowserCompat.MediaItem> genres = load(browser.getRoot());
        // The root lists 50 genres: GENRE is first and "Westerns" is last, at index 49.
        assertEquals(50, genres.size());
        assertEquals(GENRE, genres.get(0).getMediaId());
        assertEquals("Westerns", titles(genres).get(49));
        assertTrue(genres.get(0).isBrowsable());
    }

    @Test
    public void genreGivesBooksAndNextPageGivesTheNextPage() {
        List<MediaBrowserCompat.MediaItem> books = load(GENRE);
        // Seven books and then a "Next page 2" item at index 7, whose media id loads the next
        // page.
        assertEquals(Arrays.asList("The Silver Compass", "Harbour of Lanterns", "The Glass Mountain", "Winds over Karst",
                "The Copper Key", "Beyond the Salt Marsh", "A Voyage in Autumn", "Next page 2"), titles(books));
        assertEquals(BOOK, books.get(3).getMediaId());
        // Page 2 holds ten books plus "Next page 3"; loading the constant next-page id after that
        // gives the third page, so the service must remember which page it is on between loads.
        List<String> next = titles(load(books.get(7).getMediaId()));
        assertEquals(11, next.size());
        assertEquals("The Lost Caravan", next.get(0));
        assertEquals("Next page 3", next.get(10));
        // the last page offers no next item
        assertEquals(Arrays.asList("The Midnight Ferry", "Across the Grey Steppe", "The Last Expedition"),
                titles(load(MediaService.MEDIA_ID_MUSICS_NEXT_PAGE)));
    }

    @Test
    public void bookGivesChaptersAndPlaysTheFirstThroughTheAppsClient() {
        List<MediaBrowserCompat.MediaItem> chapters = play(BOOK);
        // "Back" comes first, so chapter n is item n and has playlist position n-1; that is why
        // position 0 means Chapter 1.
        assertEquals(Arrays.asList("Back", "Chapter 1", "Chapter 2", "Chapter 3"), titles(chapters));
        assertTrue(chapters.get(1).isPlayable());
        assertEquals(0, pm.getCurrentPosition());
        assertTrue(requests.contains("http://www.archive.org/download/Winds_over_Karst/Winds_over_Karst_01.mp3"));
        long before = pm.getAudioApi().getCurrentPosition();
        host.run(1000);
        long advanced = pm.getAudioApi().getCurrentPosition() - before;
        // One second of run time must move playback at least 900 ms, which leaves 100 ms of slack.
        assertTrue("advanced " + advanced, advanced >= 900);
    }

    @Test
    public void pauseStoresTheBooksProgress() {
        play(BOOK);
        host.run(1000);
        pause();
        SharedPreferences prefs = prefs();
        long position = pm.getCurrentProgress().getPosition();
        assertTrue("position " + position, position > 900);
        // The keys append "_songPosit", "_songList" (the chapter index) and "_songDur" to the book
        // URL; the default of -1 makes a missing key fail.
        assertEquals(position, prefs.getInt(BOOK + "_songPosit", -1));
        assertEquals(0, prefs.getInt(BOOK + "_songList", -1));
        assertEquals(pm.getCurrentProgress().getDuration(), prefs.getInt(BOOK + "_songDur", -1));
        assertTrue(pm.getCurrentProgress().getDuration() > 4000);
    }

    @Test
    public void openingTheBookAgainResumesWhereItWasPaused() {
        String book = "http://www.loyalbooks.com/book/A_Voyage_in_Autumn";
        play(book);
        // Cleared so that the first chapter's "play" cannot satisfy the wait for chapter 2.
        statuses.clear();
        request(BasePlaylistManager.ACTION_NEXT);
        host.waitFor("chapter 2", () -> pm.getCurrentPosition() == 1 && statuses.contains("play"));
        host.run(500);
        pause();
        long paused = pm.getCurrentProgress().getPosition();
        // Going back to the genre list leaves the book, so the second play below has to restore
        // chapter index 1 and a position at or past the paused one.
        load(MediaService.MEDIA_ID_MUSICS_PREW_PAGE);
        play(book);
        assertEquals(1, pm.getCurrentPosition());
        assertEquals("Chapter 2", pm.getCurrentItem().getAlbum());
        assertTrue(pm.getAudioApi().getCurrentPosition() >= paused);
    }

    @Test
    public void searchPlaysTheChapterItPicks() {
        play(BOOK);
        request(BasePlaylistManager.ACTION_NEXT);
        host.waitFor("chapter 2", () -> pm.getCurrentPosition() == 1);
        // Titles are the book's, so the query picks the book's first chapter.
        service.search("karst");
        // Position 0 together with isPlaying shows that the search switched chapters and started
        // playback.
        host.waitFor("chapter 1", () -> pm.getCurrentPosition() == 0 && pm.getAudioApi().isPlaying());
        assertEquals("Chapter 1", pm.getCurrentItem().getAlbum());
    }

    @Test
    public void tappingAChapterPlaysIt() {
        List<MediaBrowserCompat.MediaItem> chapters = play(BOOK);
        // A controller built on the session token the browser received, which is the path a car or
        // watch would use; chapters.get(3) is Chapter 3, so position 2.
        MediaControllerCompat session = new MediaControllerCompat(AppHost.app(), browser.getSessionToken());
        session.getTransportControls().playFromMediaId(chapters.get(3).getMediaId(), null);
        host.waitFor("chapter 3", () -> pm.getCurrentPosition() == 2 && pm.getAudioApi().isPlaying()
                && pm.getAudioApi().getCurrentPosition() > 0);
        assertEquals("Chapter 3", pm.getCurrentItem().getAlbum());
        assertTrue(requests.contains("http://www.archive.org/download/Winds_over_Karst/Winds_over_Karst_03.mp3"));
    }

    @Test
    public void backGivesTheGenresAgain() {
        play(BOOK);
        // While a book is open, the root's first item is "Back"; the previous-page id then gives
        // the 50 genres again, starting with Adventure.
        assertEquals("Back", titles(load(browser.getRoot())).get(0));
        List<String> genres = titles(load(MediaService.MEDIA_ID_MUSICS_PREW_PAGE));
        assertEquals(50, genres.size());
        assertEquals("Adventure", genres.get(0));
    }

    @Test
    public void audioBecomingNoisyPauses() {
        play(BOOK);
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast for audio output leaving headphones;
        // the service must answer it by pausing.
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.waitFor("paused", () -> statuses.contains("pause"));
        assertFalse(pm.getAudioApi().isPlaying());
    }

    @Test
    public void chaptersEndMovesToTheNext() {
        play("http://www.loyalbooks.com/book/The_Silver_Compass");
        // No next request is sent here, so reaching position 1 shows that the end of chapter one
        // advanced the playlist on its own.
        host.waitFor("chapter 2", () -> pm.getCurrentPosition() == 1);
        host.waitFor("playing", () -> pm.getAudioApi().isPlaying() && pm.getAudioApi().getCurrentPosition() > 0);
        assertEquals("Chapter 2", pm.getCurrentItem().getAlbum());
        assertTrue(requests.contains("http://www.archive.org/download/The_Silver_Compass/The_Silver_Compass_02.mp3"));
    }

    Notification notification() {
        // Reads the notification that the shadow NotificationManager holds under
        // NewPlaylistHandler.NOTIFICATION_ID.
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NewPlaylistHandler.NOTIFICATION_ID);
    }

    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void notificationShowsBookChapterAndCover() {
        play(BOOK);
        // The expected pixel colour is opaque alpha OR'ed with the low 24 bits of the name's
        // hashCode; a hash of 0x12345678, for example, gives 0xff345678.
        int cover = 0xff000000 | ("Winds_over_Karst".hashCode() & 0xffffff);
        host.waitFor("cover", () -> ((BitmapDrawable) notification().getLargeIcon().loadDrawable(AppHost.app()))
                .getBitmap().getPixel(1, 1) == cover);
        assertEquals("Winds over Karst", text(notification(), Notification.EXTRA_TITLE));
        assertEquals("Chapter 1", text(notification(), Notification.EXTRA_TEXT));
        // The same notification object must also be the one the service posted when it went to the
        // foreground.
        assertSame(notification(), shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notificationButtonsWorkAndTheSessionFollows() throws Exception {
        play(BOOK);
        MediaControllerCompat session = new MediaControllerCompat(AppHost.app(), browser.getSessionToken());
        host.waitFor("session playing", () -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Action 1 is play/pause and its title follows the state; as the steps below show, action
        // 2 moves to the next chapter and action 0 to the previous one.
        assertEquals("Pause", notification().actions[1].title.toString());
        notification().actions[1].actionIntent.send();
        host.waitFor("session paused", () -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(pm.getAudioApi().isPlaying());
        assertEquals("Play", notification().actions[1].title.toString());
        notification().actions[1].actionIntent.send();
        host.waitFor("playing again", () -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && pm.getAudioApi().isPlaying());
        notification().actions[2].actionIntent.send();
        host.waitFor("chapter 2", () -> text(notification(), Notification.EXTRA_TEXT).equals("Chapter 2"));
        assertEquals(1, pm.getCurrentPosition());
        notification().actions[0].actionIntent.send();
        host.waitFor("chapter 1", () -> text(notification(), Notification.EXTRA_TEXT).equals("Chapter 1"));
        assertEquals(0, pm.getCurrentPosition());
    }

    @Test
    public void missingChapterReportsAnErrorAndKeepsTheChapter() {
        String book = "http://www.loyalbooks.com/book/The_Crooked_Stair";
        play(book);
        request(BasePlaylistManager.ACTION_NEXT);
        // The second chapter of this book fails to load, which must produce an "error" status and
        // a toast.
        host.waitFor("error", () -> statuses.contains("error"));
        assertEquals("Check the Internet settings for the player!", ShadowToast.getTextOfLatestToast());
        // The saved chapter index must still be 1, the chapter that failed.
        assertEquals(1, prefs().getInt(book + "_songList", -1));
    }

    @Test
    public void anotherBookAndTheServicesEndSaveProgress() {
        play(BOOK);
        host.run(1000);
        load(MediaService.MEDIA_ID_MUSICS_PREW_PAGE);
        String other = "http://www.loyalbooks.com/book/Under_the_Iron_Bridge";
        play(other);
        // Opening another book must first save the previous book's position.
        assertTrue(prefs().getInt(BOOK + "_songPosit", 0) > 1000);
        assertEquals("Under the Iron Bridge", pm.getCurrentItem().getTitle());
        host.run(500);
        // Destroying the service through the host's controller must save the current book's
        // position and store its title under "saved_text".
        host.services.get(MediaService.class.getName()).destroy();
        assertTrue(prefs().getInt(other + "_songPosit", 0) > 500);
        assertEquals("Under the Iron Bridge", prefs().getString("saved_text", null));
    }
}
