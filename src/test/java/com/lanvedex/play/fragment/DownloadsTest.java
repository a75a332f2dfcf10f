/*
 * Exercises chapter downloads from start to finish. It covers the player's download button, the
 * download service's notifications, grouping and removal on the downloads screen, opening a book
 * from a listed file, and playback of a downloaded chapter with the site stopped. openBook walks
 * the genre list, a genre page and a book row to an AudioPlayerTestNew with three chapters.
 * download selects a chapter, clicks the button and waits until the DownloadTracker reports that
 * URI completed. state() returns -1 for a URI the tracker no longer holds, which is what the
 * removal checks wait for.
 */
package com.lanvedex.play.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.navigation.NavigationView;
import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.R;
import com.lanvedex.play.helper.DownloadTracker;
import com.lanvedex.play.manager.PlaylistManager;
import com.lanvedex.play.service.BookDownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Chapter URIs are built by appending the number and ".mp3" to SILVER, so chapter index 0 maps
     * to SILVER + "1.mp3".
     */
    private static final String AUDIO = "http://www.archive.org/download/";
    private static final String SILVER = AUDIO + "The_Silver_Compass/The_Silver_Compass_0";
    private static final String HARBOUR1 = AUDIO + "Harbour_of_Lanterns/Harbour_of_Lanterns_01.mp3";

    @Test
    public void playerDownloadsChapterWithNotifications() {
        AudioPlayerTestNew player = openBook("Adventure", "The Silver Compass");
        // The download button's tag holds its current icon resource, so the tag stands for the
        // state: download before, remove after completion, error after failure.
        assertEquals(R.drawable.ic_download, player.download.getTag());
        // The tracker hears of each change before the service does, so this sees every
        // foreground notification before the next one replaces it.
        List<String> progress = new ArrayList<>();
        // Records the foreground notification's text at each tracker change. The text is null
        // while the service controller does not yet exist.
        tracker().addListener(() -> progress.add(text(foreground())));
        download(player, 0, SILVER + "1.mp3");
        assertTrue(progress.toString(), progress.contains("Loading files 1"));
        // Completion posts a notification at the foreground id plus one, with the text "title
        // (Chapter n)".
        assertEquals("The Silver Compass (Chapter 1)", text(posted(BookDownloadService.FOREGROUND_NOTIFICATION_ID + 1)));
        assertEquals(R.drawable.ic_action_remove_list, player.download.getTag());
        // A second click on a completed chapter removes it: its state drops to -1 and the download
        // icon returns.
        player.download.performClick();
        host.waitFor("removal", () -> state(SILVER + "1.mp3") == -1);
        host.settle();
        assertEquals(R.drawable.ic_download, player.download.getTag());
    }

    @Test
    public void missingAudioEndsWithFailedNotification() {
        AudioPlayerTestNew player = openBook("Mystery", "The Crooked Stair");
        // Chapter 2 of this book fails to download, so a notification is posted at the foreground
        // id minus one and the button shows the error icon.
        player.chapters.setSelection(1);
        host.settle();
        player.download.performClick();
        host.waitFor("failed", () -> posted(BookDownloadService.FOREGROUND_NOTIFICATION_ID - 1) != null);
        assertEquals("The Crooked Stair (Chapter 2)", text(posted(BookDownloadService.FOREGROUND_NOTIFICATION_ID - 1)));
        host.settle();
        assertEquals(R.drawable.ic_stat_downerr, player.download.getTag());
    }

    @Test
    public void downloadsScreenGroupsAndRemoves() {
        AudioPlayerTestNew player = openBook("Adventure", "The Silver Compass");
        download(player, 0, SILVER + "1.mp3");
        download(player, 1, SILVER + "2.mp3");
        download(player, 2, SILVER + "3.mp3");
        // Returns to the main screen through the drawer, because openBook starts from the genre
        // list.
        drawer(R.id.main_anime);
        download(openBook("Adventure", "Harbour of Lanterns"), 0, HARBOUR1);

        // rows() sorts its texts, so the expected files are given in alphabetical order, not in
        // download order.
        listdownload screen = openDownloads("Harbour of Lanterns (Chapter 1)", "The Silver Compass (Chapter 1)",
                "The Silver Compass (Chapter 2)", "The Silver Compass (Chapter 3)");
        // showbook switches between one row per file and one row per book. Here two books give two
        // rows, and a second click brings back the four file rows.
        screen.showbook.performClick();
        assertEquals(Arrays.asList("Harbour of Lanterns", "The Silver Compass"), rows());
        screen.showbook.performClick();
        assertEquals(4, rows().size());

        removeRow("The Silver Compass (Chapter 3)", SILVER + "3.mp3");
        screen = openDownloads("Harbour of Lanterns (Chapter 1)", "The Silver Compass (Chapter 1)",
                "The Silver Compass (Chapter 2)");
        screen.showbook.performClick();
        // Removing a book row removes every file of that book, so both remaining Silver Compass
        // chapters must leave the tracker.
        removeRow("The Silver Compass", SILVER + "1.mp3", SILVER + "2.mp3");
        assertEquals(Arrays.asList("Harbour of Lanterns"), rows());
        // Remove all hides linearLayout when it is done. openDownloads() with no arguments then
        // expects an empty list.
        screen.getView().findViewById(R.id.buttonRemoveAll2).performClick();
        // screen was reassigned earlier, so the lambda needs this single-assignment copy.
        listdownload last = screen;
        host.waitFor("remove all", () -> last.linearLayout.getVisibility() == View.GONE);
        host.settle();
        openDownloads();
    }

    @Test
    public void listedFileOpensItsBook() {
        download(openBook("Adventure", "The Silver Compass"), 1, SILVER + "2.mp3");
        // a file whose title has no "(" is a book of that name
        tracker().toggleDownload("Harbour of Lanterns", Uri.parse(HARBOUR1), "mp3");
        host.waitFor("download", () -> state(HARBOUR1) == Download.STATE_COMPLETED);
        listdownload screen = openDownloads("Harbour of Lanterns", "The Silver Compass (Chapter 2)");
        screen.showbook.performClick();
        assertEquals(Arrays.asList("Harbour of Lanterns", "The Silver Compass"), rows());
        screen.showbook.performClick();
        // Clicking a file's title opens the player on that file's book page.
        AppHost.rowWithText(host.list(R.id.listdownload), R.id.sample_title, "The Silver Compass (Chapter 2)")
                .findViewById(R.id.sample_title).performClick();
        AudioPlayerTestNew player = host.screen(AudioPlayerTestNew.class);
        assertEquals("http://www.loyalbooks.com/book/The_Silver_Compass", player.href);
        host.waitFor("chapters", () -> player.chapters.getCount() == 3);
    }

    @Test
    public void downloadedChapterPlaysWithSiteStopped() {
        AppHost.addMp3Decoder();
        AudioPlayerTestNew player = openBook("Adventure", "The Silver Compass");
        download(player, 0, SILVER + "1.mp3");
        // With the site stopped, playback can only use the downloaded file. A position past 500
        // after 1500 ms of clock shows that it advanced.
        AppHost.site.stop();
        AppHost.site = null;
        player.playPause.performClick();
        PlaylistManager pm = ((MainApp) AppHost.app()).getPlaylistManager();
        host.waitFor("playing", () -> pm.getAudioApi() != null && pm.getAudioApi().isPlaying());
        host.run(1500);
        assertTrue("position " + pm.getCurrentProgress().getPosition(), pm.getCurrentProgress().getPosition() > 500);
    }

    private AudioPlayerTestNew openBook(String genre, String title) {
        // Launches only on the first call. Later calls reuse the running activity, which must
        // already be back on the main screen.
        if (host.controller == null) {
            host.launch();
        }
        host.screen(mainFragment.class);
        RecyclerView genres = host.list(R.id.new_razdel);
        host.waitFor("genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 51);
        AppHost.rowWithText(genres, R.id.razdel_item_title, genre).performClick();
        host.screen(detailFragment.class);
        RecyclerView books = host.list(R.id.detail_razdel);
        // At least three books must be listed before a title is looked up among the rows.
        host.waitFor("books", () -> books.getAdapter() != null && books.getAdapter().getItemCount() >= 3);
        AppHost.rowWithText(books, R.id.titleBokk, title).performClick();
        AudioPlayerTestNew player = host.screen(AudioPlayerTestNew.class);
        host.waitFor("chapters", () -> player.chapters.getCount() == 3);
        return player;
    }

    private void download(AudioPlayerTestNew player, int chapter, String uri) {
        player.chapters.setSelection(chapter);
        host.settle();
        player.download.performClick();
        host.waitFor("download of " + uri, () -> state(uri) == Download.STATE_COMPLETED);
        host.settle();
    }

    private void drawer(int item) {
        NavigationView nav = host.activity().findViewById(R.id.nav_view);
        host.activity().onNavigationItemSelected(nav.getMenu().findItem(item));
        host.settle();
    }

    /**
     * Opens the downloads screen from the drawer and checks the files it lists.
     */
    private listdownload openDownloads(String... files) {
        drawer(R.id.all_download);
        listdownload screen = host.screen(listdownload.class);
        host.settle();
        assertEquals(Arrays.asList(files), rows());
        return screen;
    }

    private List<String> rows() {
        List<String> rows = AppHost.rowTexts(host.list(R.id.listdownload), R.id.sample_title);
        Collections.sort(rows);
        return rows;
    }

    private void removeRow(String row, String... uris) {
        RecyclerView list = host.list(R.id.listdownload);
        // The count is taken before the click to show that the row leaves the adapter at once,
        // before the tracker finishes the removal.
        int shown = list.getAdapter().getItemCount();
        AppHost.rowWithText(list, R.id.sample_title, row).findViewById(R.id.download_button).performClick();
        assertEquals("the row leaves at once", shown - 1, list.getAdapter().getItemCount());
        // Every URI given must drop out of the tracker; for a book row this means all of its
        // chapters.
        host.waitFor("removal of " + row, () -> Arrays.stream(uris).allMatch(uri -> state(uri) == -1));
        host.settle();
    }

    private static DownloadTracker tracker() {
        return ((MainApp) AppHost.app()).getDownloadTracker();
    }

    private static int state(String uri) {
        Download download = tracker().getTrackedDownloadStates().get(Uri.parse(uri));
        return download == null ? -1 : download.state;
    }

    private Notification foreground() {
        // Returns null until a BookDownloadService controller exists in host.services.
        ServiceController<? extends Service> service = host.services.get(BookDownloadService.class.getName());
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * Looks up the notification with this id on the shadow NotificationManager.
     */
    private static Notification posted(int id) {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        // A missing notification gives null. A missing big-text extra, however, becomes the text
        // "null" through String.valueOf.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
