/*
 * Robolectric tests drive the audiobook player through its screens the way a user would. Books are
 * opened from the Adventure genre, from history, from favourites or from search; the tests then
 * press play, pick chapters, drag the seek bar, add bookmarks and open the equalizer. Each result
 * is checked against the PlaylistManager's audio state and the default shared preferences. Every
 * helper shares the AppHost rule, which launches the activity, returns the current screen and its
 * lists, and polls conditions until they hold. Steps that start the playback service are followed
 * by deliverServiceStarts before anything is asserted. restart tears down the activity and
 * services and installs a fresh PlaylistManager, so a test can see what survives a relaunch.
 */
package com.lanvedex.play.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerAdapterNotes;
import com.lanvedex.play.manager.PlaylistManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The book's page address; the app keys that book's saved progress by appending _songList,
     * _songPosit or _songDur to it.
     */
    private static final String COMPASS = "http://www.loyalbooks.com/book/The_Silver_Compass";
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The same default store the app writes, so these reads see the app's saves once they have
     * been applied.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

    private PlaylistManager pm() {
        return ((MainApp) AppHost.app()).getPlaylistManager();
    }

    /**
     * Returns only after player() has waited for chapters, so callers can read the Spinner
     * straight away.
     */
    private AudioPlayerTestNew openFromGenre(String title) {
        AppHost.rowWithText(genreBooks(), R.id.titleBokk, title).performClick();
        return player();
    }

    /**
     * Before clicking, waits until the genre list holds exactly 51 genres and Adventure holds at
     * least 7 books, so rowWithText searches fully bound adapters.
     */
    private RecyclerView genreBooks() {
        host.screen(mainFragment.class);
        RecyclerView genres = host.list(R.id.new_razdel);
        host.waitFor("genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 51);
        AppHost.rowWithText(genres, R.id.razdel_item_title, "Adventure").performClick();
        host.screen(detailFragment.class);
        RecyclerView books = host.list(R.id.detail_razdel);
        host.waitFor("books", () -> books.getAdapter() != null && books.getAdapter().getItemCount() >= 7);
        return books;
    }

    /**
     * The chapter Spinner fills only after the book page has loaded, so a non-empty Spinner means
     * the player is ready to be read or clicked.
     */
    private AudioPlayerTestNew player() {
        AudioPlayerTestNew player = host.screen(AudioPlayerTestNew.class);
        host.waitFor("chapters", () -> player.chapters.getCount() > 0);
        return player;
    }

    /**
     * Hands the menu item to the activity as if it were tapped, then waits for a listBook that
     * differs from the fragment shown before and has a view. Reopening the same drawer entry
     * therefore returns the newly built list, not the old one.
     */
    private RecyclerView drawer(int id) {
        Fragment before = host.current();
        host.activity().onNavigationItemSelected(((NavigationView) host.activity().findViewById(R.id.nav_view)).getMenu().findItem(id));
        host.waitFor("list", () -> host.current() != before && host.current() instanceof listBook && host.current().getView() != null);
        return host.list(R.id.list_book_read);
    }

    /** The row's more-menu, then its only item, "delete". */
    private void deleteRow(RecyclerView list, String title) {
        // The popup's ListView is clicked at position 0, which is where the delete item sits.
        AppHost.rowWithText(list, R.id.titleBokk, title).findViewById(R.id.imageButtonMore).performClick();
        ((ListView) Shadows.shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
    }

    /** A user's pick: a touch on the Spinner, then the selection. */
    private void pick(AudioPlayerTestNew player, int chapter) {
        player.chapters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        player.chapters.setSelection(chapter);
    }

    /**
     * Calls the bar's own listener in start, progress, stop order, as a finger drag would. It
     * first waits for max to exceed ms, because SeekBar clamps progress to its max and an early
     * drag would land short.
     */
    private void drag(SeekBar bar, int ms) {
        host.waitFor("seek bar", () -> bar.getMax() > ms);
        SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        l.onStopTrackingTouch(bar);
    }

    /** The service has started the chapter (it resets the duration) and plays it. */
    private void waitPlaying(String chapter) {
        // Three waits in order: the chapter becomes current, its pending service starts are
        // delivered, then it plays with a new non-zero duration. Checking isPlaying alone could
        // pass on the previous chapter's state.
        host.waitFor(chapter, () -> pm().getCurrentItem() != null && chapter.equals(pm().getCurrentItem().getAlbum()));
        host.deliverServiceStarts();
        host.waitFor("playing " + chapter, () -> pm().getAudioApi().isPlaying() && pm().getCurrentProgress().getDuration() > 0);
    }

    @Test
    public void playsPicksSeeksResumesAndListsTheBook() {
        AppHost.addMp3Decoder();
        host.launch();
        AudioPlayerTestNew player = openFromGenre("The Silver Compass");
        assertEquals(3, player.chapters.getCount());
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        pick(player, 1);
        waitPlaying("Chapter 2");
        drag(player.seekBar, 2500);
        host.waitFor("seeked", () -> pm().getAudioApi().getCurrentPosition() >= 2500);
        player.playPause.performClick();
        // Both the pause and the stored chapter index are polled together, since the save can land
        // after playback stops.
        host.waitFor("paused and saved", () -> !pm().getAudioApi().isPlaying() && prefs.getInt(COMPASS + "_songList", 0) == 1);
        int saved = prefs.getInt(COMPASS + "_songPosit", 0);
        assertTrue(saved >= 2500);

        host.activity().onBackPressed();
        RecyclerView history = drawer(R.id.read_book);
        host.waitFor("history", () -> history.getAdapter().getItemCount() == 1);
        AppHost.rowWithText(history, R.id.titleBokk, "The Silver Compass").performClick();
        AudioPlayerTestNew reopened = player();
        assertEquals(1, reopened.chapters.getSelectedItemPosition());
        // The reopened player formats the saved position the same way as bookmark times, so the
        // expected text comes from formatMs.
        assertEquals(RecyclerAdapterNotes.formatMs(saved), reopened.positionView.getText().toString());

        restart();
        listBook playList = host.screen(listBook.class);
        // After a restart the app opens on the listBook section named "play_list".
        assertEquals("play_list", playList.getArguments().getString("razdel"));
        RecyclerView rows = host.list(R.id.list_book_read);
        host.waitFor("play list", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("[67 %]", AppHost.rowTexts(rows, R.id.textViewLoading).toString());
        AppHost.rowWithText(rows, R.id.titleBokk, "The Silver Compass").performClick();
        AudioPlayerTestNew resumed = player();
        assertEquals(1, resumed.chapters.getSelectedItemPosition());
        resumed.playPause.performClick();
        waitPlaying("Chapter 2");
        assertTrue(pm().getAudioApi().getCurrentPosition() >= saved);
    }

    @Test
    public void chapterListFollowsPlaybackIntoTheNextChapter() {
        AppHost.addMp3Decoder();
        host.launch();
        AudioPlayerTestNew player = openFromGenre("The Silver Compass");
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        drag(player.seekBar, 2900);
        waitPlaying("Chapter 2");
        // Waits on the player's field before reading the Spinner, because the player learns of the
        // chapter change only after playback has moved.
        host.waitFor("chapter list", () -> player.selectedPosition == 1);
        assertEquals(1, player.chapters.getSelectedItemPosition());
        assertEquals(1, pm().getCurrentPosition());
    }

    @Test
    public void bookmarkAtFiveSecondsOfChapterTwoIsKeptJumpedToAndDeleted() {
        AppHost.addMp3Decoder();
        host.launch();
        // Chapter 2 of this book is the longest chapter 2 in the stand-in data: 5 s.
        AudioPlayerTestNew player = openFromGenre("A Voyage in Autumn");
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        pick(player, 1);
        waitPlaying("Chapter 2");
        // Pausing before the drag keeps the position fixed at 5000, so the exact-equality wait
        // below can succeed.
        player.playPause.performClick();
        host.waitFor("paused", () -> !pm().getAudioApi().isPlaying());
        drag(player.seekBar, 5000);
        host.waitFor("at 0:05", () -> pm().getCurrentProgress().getPosition() == 5000);
        player.getView().findViewById(R.id.playerAddBookmark).performClick();

        host.activity().onBackPressed();
        RecyclerView books = host.list(R.id.detail_razdel);
        AppHost.rowWithText(books, R.id.titleBokk, "A Voyage in Autumn").performClick();
        AudioPlayerTestNew reopened = player();
        // Moving to Chapter 1 first means the bookmark tap has to change both chapter and
        // position.
        pick(reopened, 0);
        waitPlaying("Chapter 1");
        assertEquals("[00:05]", AppHost.rowTexts(reopened.bookmarks, R.id.time_number_item).toString());
        assertEquals("[2]", AppHost.rowTexts(reopened.bookmarks, R.id.listposit_number_item).toString());
        AppHost.rowWithText(reopened.bookmarks, R.id.note_item_title, "Chapter 2").findViewById(R.id.linernoteplayer).performClick();
        // The bookmark tap goes through the service, so its start is delivered before the current
        // item is read.
        host.deliverServiceStarts();
        assertEquals("Chapter 2", pm().getCurrentItem().getAlbum());
        assertEquals(5000, pm().getAudioApi().getCurrentPosition());

        // imageButton3 in a bookmark row deletes that bookmark.
        AppHost.rowWithText(reopened.bookmarks, R.id.note_item_title, "Chapter 2").findViewById(R.id.imageButton3).performClick();
        host.activity().onBackPressed();
        AppHost.rowWithText(host.list(R.id.detail_razdel), R.id.titleBokk, "A Voyage in Autumn").performClick();
        assertEquals(0, player().bookmarks.getAdapter().getItemCount());
    }

    @Test
    public void favouritesStayApartFromHistoryAndRemovedOnesStayGone() {
        host.launch();
        openFromGenre("The Silver Compass").favorite.performClick();
        host.activity().onBackPressed();
        AppHost.rowWithText(host.list(R.id.detail_razdel), R.id.titleBokk, "Harbour of Lanterns").performClick();
        player().favorite.performClick();
        RecyclerView history = drawer(R.id.read_book);
        host.waitFor("history", () -> history.getAdapter().getItemCount() == 2);
        deleteRow(history, "The Silver Compass");
        host.waitFor("deleted from history", () -> history.getAdapter().getItemCount() == 1);
        RecyclerView favourites = drawer(R.id.nav_gallery);
        host.waitFor("favourites", () -> favourites.getAdapter().getItemCount() == 2);
        deleteRow(favourites, "The Silver Compass");
        host.waitFor("removed", () -> favourites.getAdapter().getItemCount() == 1);
        // A fresh listBook reads the stored favourites, so the single title shows the removal was
        // saved and not only dropped from the adapter.
        RecyclerView reopened = drawer(R.id.nav_gallery);
        host.waitFor("reopened", () -> reopened.getAdapter().getItemCount() > 0);
        assertEquals("[Harbour of Lanterns]", AppHost.rowTexts(reopened, R.id.titleBokk).toString());
    }

    @Test
    public void bookDeletedFromHistoryLosesItsKeysAndStaysGoneAfterRestart() {
        AppHost.addMp3Decoder();
        host.launch();
        AudioPlayerTestNew player = openFromGenre("The Silver Compass");
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        // The service saves a position only when it is past 0.
        host.waitFor("played", () -> pm().getAudioApi().getCurrentPosition() > 0);
        player.playPause.performClick();
        host.waitFor("saved", () -> prefs.contains(COMPASS + "_songPosit") && prefs.contains(COMPASS + "_songDur"));
        host.activity().onBackPressed();
        AppHost.rowWithText(host.list(R.id.detail_razdel), R.id.titleBokk, "Harbour of Lanterns").performClick();
        player();
        RecyclerView history = drawer(R.id.read_book);
        host.waitFor("history", () -> history.getAdapter().getItemCount() == 2);
        deleteRow(history, "The Silver Compass");
        host.waitFor("deleted", () -> history.getAdapter().getItemCount() == 1);
        for (String key : new String[]{"_songPosit", "_songList", "_songDur"}) {
            assertFalse(key, prefs.contains(COMPASS + key));
        }
        restart();
        RecyclerView again = drawer(R.id.read_book);
        host.waitFor("history again", () -> again.getAdapter().getItemCount() > 0);
        assertEquals("[Harbour of Lanterns]", AppHost.rowTexts(again, R.id.titleBokk).toString());
    }

    @Test
    public void deletingABookFromHistoryKeepsTheBookWhoseAddressBeginsWithItsOwn() {
        host.launch();
        host.screen(mainFragment.class);
        host.waitFor("search view", () -> host.activity().searchView != null);
        host.activity().searchView.setQuery("old ballads", true);
        host.screen(detailFragment.class);
        RecyclerView found = host.list(R.id.detail_razdel);
        host.waitFor("found", () -> found.getAdapter() != null && found.getAdapter().getItemCount() == 2);
        AppHost.rowWithText(found, R.id.titleBokk, "Old Ballads II").performClick();
        player();
        host.activity().onBackPressed();
        RecyclerView again = host.list(R.id.detail_razdel);
        host.waitFor("found again", () -> again.getAdapter() != null && again.getAdapter().getItemCount() == 2);
        AppHost.rowWithText(again, R.id.titleBokk, "Old Ballads").performClick();
        player();
        RecyclerView history = drawer(R.id.read_book);
        host.waitFor("history", () -> history.getAdapter().getItemCount() == 2);
        deleteRow(history, "Old Ballads");
        host.waitFor("deleted", () -> history.getAdapter().getItemCount() == 1);
        RecyclerView reopened = drawer(R.id.read_book);
        host.waitFor("reopened", () -> reopened.getAdapter().getItemCount() > 0);
        assertEquals("[Old Ballads II]", AppHost.rowTexts(reopened, R.id.titleBokk).toString());
    }

    /**
     * Robolectric's Equalizer has five bands, no presets and a band level range of 0..0; this
     * device's has six bands and both.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Reads the parameter id as an int at offset 0 of the request, in native byte order as the
         * platform lays these buffers out. Known ids are answered in an 8-byte value buffer: 6
         * bands, a range of -1500..1500 mB, a level and current preset of 0, 3 presets, and names
         * "Preset" plus the index. Other ids fall back to Robolectric's default.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // A duplicate has its own position and byte order, so setting the order here leaves
            // the caller's buffer untouched.
            ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS: // number of bands
                    v.putShort((short) 6);
                    break;
                case Equalizer.PARAM_LEVEL_RANGE: // band level range, mB
                    v.putShort((short) -1500).putShort((short) 1500);
                    break;
                case Equalizer.PARAM_BAND_LEVEL: // a band's level
                case Equalizer.PARAM_CURRENT_PRESET: // current preset
                    v.putShort((short) 0);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: // number of presets
                    v.putShort((short) 3);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME: // preset name
                    // The preset index is the int at offset 4 of the request; index 2, for
                    // example, yields "Preset2".
                    v.put(("Preset" + p.getInt(4)).getBytes());
                    break;
                default:
                    return super.getDefaultParameter(param);
            }
            // flip sets the limit to the bytes written: 2 for one short, 4 for the level range.
            v.flip();
            return Optional.of(v);
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void equalizerOpensOnThePlayingSessionAndKeepsThePreset() {
        AppHost.addMp3Decoder();
        host.launch();
        AudioPlayerTestNew player = openFromGenre("The Silver Compass");
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        EqualizerFragment first = equalizer(player);
        int session = pm().getAudioApi().getAudioSessionId();
        assertTrue(session != 0);
        assertEquals(session, first.mAudioSession);
        // the bass boost bar with more bands than sliders
        ((SeekBar) first.getView().findViewById(R.id.bass_boost)).setProgress(300);
        assertEquals(300, prefs.getInt("bass_eq", 0));
        Spinner presets = first.getView().findViewById(R.id.preset2);
        presets.setSelection(2);
        host.waitFor("preset", () -> first.eq.getCurrentPreset() == 2);
        // The dialog is dismissed and the queue settled so the old fragment is gone before the
        // button opens another under the same tag.
        first.dismiss();
        host.settle();
        EqualizerFragment second = equalizer(player);
        assertTrue(second != first);
        Spinner again = second.getView().findViewById(R.id.preset2);
        assertEquals(2, again.getSelectedItemPosition());
        // another preset, then the one kept when the dialog opened
        again.setSelection(1);
        host.waitFor("preset 1", () -> second.eq.getCurrentPreset() == 1);
        again.setSelection(2);
        host.waitFor("preset 2 again", () -> second.eq.getCurrentPreset() == 2);
    }

    /**
     * Waits until the fragment tagged "equalizer" exists and has a view, because callers read its
     * controls at once.
     */
    private EqualizerFragment equalizer(AudioPlayerTestNew player) {
        player.getView().findViewById(R.id.playerEqualizer).performClick();
        FragmentManager fm = host.activity().getSupportFragmentManager();
        host.waitFor("equalizer", () -> fm.findFragmentByTag("equalizer") != null && fm.findFragmentByTag("equalizer").getView() != null);
        return (EqualizerFragment) fm.findFragmentByTag("equalizer");
    }

    @Test
    public void anotherBookTakesOverOnPlayAfterSavingTheFirst() {
        AppHost.addMp3Decoder();
        host.launch();
        openFromGenre("The Silver Compass").playPause.performClick();
        waitPlaying("Chapter 1");
        host.activity().onBackPressed();
        AppHost.rowWithText(host.list(R.id.detail_razdel), R.id.titleBokk, "Harbour of Lanterns").performClick();
        AudioPlayerTestNew second = player();
        pick(second, 2);
        host.waitFor("picked", () -> second.selectedPosition == 2);
        // Pending starts are delivered before asserting, so the assertions show the pick did not
        // switch books.
        host.deliverServiceStarts();
        // A pick while another book is loaded only chooses the chapter.
        assertEquals("The Silver Compass", pm().getCurrentItem().getTitle());
        assertTrue(pm().getAudioApi().isPlaying());
        second.playPause.performClick();
        waitPlaying("Chapter 3");
        assertEquals("Harbour of Lanterns", pm().getCurrentItem().getTitle());
        assertTrue(prefs.contains(COMPASS + "_songPosit") && prefs.getInt(COMPASS + "_songDur", 0) > 3000);
    }

    @Test
    public void playAfterPauseGoesBackBacksecWithThePlaybackSetting() {
        // Written before launch so the app reads these settings from the start.
        prefs.edit().putBoolean("playback", true).putInt("backsec", 2).apply();
        AppHost.addMp3Decoder();
        host.launch();
        AudioPlayerTestNew player = openFromGenre("The Silver Compass");
        player.playPause.performClick();
        waitPlaying("Chapter 1");
        player.playPause.performClick();
        host.waitFor("paused", () -> !pm().getAudioApi().isPlaying());
        drag(player.seekBar, 2500);
        host.waitFor("at 2.5 s", () -> pm().getCurrentProgress().getPosition() == 2500);
        player.playPause.performClick();
        host.deliverServiceStarts();
        long position = pm().getAudioApi().getCurrentPosition();
        assertTrue("at " + position, position >= 500 && position < 1000);
    }

    @Test
    public void bookPageThatFailsShowsTheErrorToast() {
        host.launch();
        RecyclerView books = genreBooks();
        AppHost.site.stop();
        try {
            AppHost.rowWithText(books, R.id.titleBokk, "The Silver Compass").performClick();
            AudioPlayerTestNew player = host.screen(AudioPlayerTestNew.class);
            host.waitFor("toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals(AppHost.app().getString(R.string.error_inte), ShadowToast.getTextOfLatestToast());
            assertEquals(0, player.chapters.getCount());
        } finally {
            // Runs in finally so a running site is started again for later tests even when an
            // assertion fails.
            AppHost.site = null;
            AppHost.startSite();
        }
    }

    /** The app's process ends (services destroyed) and starts again with the same prefs and files. */
    private void restart() {
        // Activity first, then each service destroyed and forgotten. The new PlaylistManager drops
        // in-memory playback state, so only preferences and files carry over.
        host.controller.pause().stop().destroy();
        host.services.values().forEach(ServiceController::destroy);
        host.services.clear();
        ((MainApp) AppHost.app()).playlistManager = new PlaylistManager(AppHost.app());
        host.launch();
    }
}
