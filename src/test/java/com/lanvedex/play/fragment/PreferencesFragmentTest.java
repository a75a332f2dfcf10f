/*
 * Robolectric tests open the settings screen from the toolbar menu and change settings through
 * taps, seek bar drags, the colour wheel and dialogs. They check the stored value and its effect
 * on the UI, often after the app restarts itself. open launches the activity once per test and
 * reuses it. click drains queued preference writes so reads see them on disk. restarted checks the
 * restart intent and the killed process, clears the shared preferences cache and builds a new
 * MainActivity from that intent, as a new process would.
 */
package com.lanvedex.play.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.lanvedex.play.colorpicker.ColorWheelView;
import com.lanvedex.play.custompref.PreferenceListDirFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The settings screen as the options menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
    @Rule
    public final AppHost host = new AppHost();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

    /**
     * Launches only when no activity exists yet, so a second open in one test returns to settings
     * on the same activity.
     */
    private PreferencesFragment open() {
        if (host.controller == null) {
            host.launch();
            host.screen(mainFragment.class);
        }
        MainActivity activity = host.activity();
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.action_settings));
        return host.screen(PreferencesFragment.class);
    }

    private View row(String title) {
        // Rows are found by the text in android.R.id.title inside the current
        // PreferencesFragment's list.
        return AppHost.rowWithText(((PreferencesFragment) host.current()).getListView(), android.R.id.title, title);
    }

    /** A tap; the settings writes it queued reach their file before the user's next step. */
    private void click(String title) {
        row(title).performClick();
        host.settle();
        // QueuedWork is hidden from the SDK, so waitToFinish is called by reflection to block
        // until pending apply() writes are on disk.
        ReflectionHelpers.callStaticMethod(getClass().getClassLoader(), "android.app.QueuedWork", "waitToFinish");
    }

    private void back() {
        host.activity().onBackPressed();
        host.settle();
    }

    /** A finger put on the bar's start and moved to the given progress. */
    private void drag(String title, int progress) {
        SeekBar bar = row(title).findViewById(R.id.custompref_seekbar);
        // Maps progress onto the track between the paddings. For example, width 300, paddings 10,
        // max 9 and progress 1 give 10 + 280 × 1/9 ≈ 41.1.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Picks the colour under a touch at (dx, dy) from the wheel's centre, in radii, then OK. */
    private int pickColour(String title, float dx, float dy) {
        click(title);
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ColorWheelView wheel = popup.findViewById(R.id.colorpicker_wheel);
        // Offsets are in radii from the centre: (1, 0) is the right edge of the horizontal axis
        // and (-1, 0) the left edge.
        float x = wheel.centerX + dx * wheel.radius, y = wheel.centerY + dy * wheel.radius;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        popup.findViewById(R.id.colorpicker_ok).performClick();
        host.settle();
        // The title's prefix picks the key: primario for the primary colour, secundario for the
        // secondary one.
        return prefs.getInt(title.startsWith("Primary") ? "primario" : "secundario", 0);
    }

    /** The app restarted itself: MainActivity started and this process ended; a new one reads the saved settings. */
    private MainActivity restarted() {
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing ContextImpl's static cache makes the next preferences read load the file again
        // instead of returning the old in-memory object.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.app.ContextImpl"), "sSharedPrefsCache", null);
        host.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        host.settle();
        return host.activity();
    }

    @Test
    public void settingsListsEveryEntry() {
        PreferencesFragment settings = open();
        // the system equalizer entry waits for an equalizer app, the consent entry for the EEA
        assertEquals(Arrays.asList("Appearance", "Dark theme", "Primary colour", "Secondary colour",
                "Detect grid columns automatically", "Grid columns", "Keep the screen on", "Player", "Rewind on resume",
                "Rewind seconds", "Download folder", "Notify about new books", "Other", "Back up settings",
                "Restore settings", "Online backup", "Restart the app"), AppHost.rowTexts(settings.getListView(), android.R.id.title));
        // Opening settings also retitles the activity.
        assertEquals("Settings", host.activity().getTitle().toString());
        assertFalse(settings.findPreference("grid_columns").isEnabled());
        assertFalse(settings.findPreference("playback_columns").isEnabled());
    }

    @Test
    public void darkThemeRestartsIntoDarkTheme() {
        open();
        click("Dark theme");
        assertTrue(prefs.getBoolean("dark_theme", false));
        back();
        MainActivity dark = restarted();
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertTrue(MainActivity.darkTheme);
    }

    @Test
    public void pickedColoursPaintActionBarAndRows() {
        open();
        int primary = pickColour("Primary colour", 1, 0);
        assertEquals(primary, ((ColorDrawable) host.activity().toolbar.getBackground()).getColor());
        assertTrue(Color.red(primary) > 0 && Color.green(primary) == 0 && Color.blue(primary) == 0);
        int secondary = pickColour("Secondary colour", -1, 0);
        assertTrue(Color.red(secondary) == 0 && Color.green(secondary) > 0 && Color.blue(secondary) > 0);
        back();
        RecyclerView genres = host.list(R.id.new_razdel);
        View adventure = AppHost.rowWithText(genres, R.id.razdel_item_title, "Adventure");
        assertEquals(secondary, ((ColorDrawable) adventure.findViewById(R.id.razdleliner).getBackground()).getColor());
        adventure.performClick();
        detailFragment books = host.screen(detailFragment.class);
        host.waitFor("books", () -> books.listItems.size() == 7);
        View book = AppHost.rowWithText(books.listRazdel, R.id.titleBokk, "The Silver Compass");
        assertEquals(secondary, ((ColorDrawable) book.findViewById(R.id.linerbook).getBackground()).getColor());
    }

    @Test
    public void threeFixedGridColumns() {
        open();
        click("Detect grid columns automatically");
        drag("Grid columns", 1);
        assertEquals("3", prefs.getString("grid_columns", null));
        back();
        AppHost.rowWithText(host.list(R.id.new_razdel), R.id.razdel_item_title, "Fiction").performClick();
        detailFragment books = host.screen(detailFragment.class);
        assertEquals(3, ((GridLayoutManager) books.listRazdel.getLayoutManager()).getSpanCount());
    }

    @Test
    public void rewindSecondsAfterPlaybackOn() {
        open();
        click("Rewind on resume");
        back();
        PreferencesFragment settings = open();
        assertTrue(settings.findPreference("playback_columns").isEnabled());
        drag("Rewind seconds", 9);
        assertEquals(10, prefs.getInt("backsec", 0));
        assertEquals("10", ((TextView) row("Rewind seconds").findViewById(R.id.custompref_seekbar_value)).getText().toString());
    }

    @Test
    public void folderChooserWalksDownAndUpAndSaves() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesFragment settings = open();
        String start = settings.dowloaddir.getAbsolutePath() + "/";
        assertTrue(new File(start, "Books").mkdirs());
        click("Download folder");
        // The chooser is found under the dialog tag the preference fragment uses.
        PreferenceListDirFragment chooser = (PreferenceListDirFragment) settings.getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertEquals(start, chooser.dirs_path.getText().toString());
        shadowOf(chooser.dirs).performItemClick(1);
        assertEquals(start + "Books/", chooser.dirs_path.getText().toString());
        shadowOf(chooser.dirs).performItemClick(0);
        assertEquals(start, chooser.dirs_path.getText().toString());
        shadowOf(chooser.dirs).performItemClick(1);
        ((AlertDialog) chooser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(start + "Books/", prefs.getString("directorio", null));

        // the system recreates the open chooser through its empty constructor
        click("Download folder");
        host.controller.recreate();
        host.settle();
        PreferenceListDirFragment recreated = (PreferenceListDirFragment) host.current().getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertTrue(recreated != chooser);
        assertEquals(start + "Books/", recreated.dirs_path.getText().toString());
    }

    @Test
    public void restoreWithoutBackupKeepsSettingsAndRestoreBringsBackedUpSetting() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        click("Notify about new books");
        click("Restore settings");
        host.activity().findViewById(R.id.snackbar_action).performClick();
        host.settle();
        assertEquals("No settings backup found", ((TextView) host.activity().findViewById(R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(new File(AppHost.app().getApplicationInfo().dataDir, "shared_prefs/com.lanvedex.play_preferences.xml").exists());
        click("Back up settings");
        click("Notify about new books");
        assertFalse(prefs.getBoolean("notificationnew", true));
        click("Restore settings");
        host.activity().findViewById(R.id.snackbar_action).performClick();
        host.settle();
        assertTrue(restarted().pm.getBoolean("notificationnew", false));
    }

    @Test
    public void keepScreenOnAfterRestart() {
        open();
        click("Keep the screen on");
        host.activity().findViewById(R.id.snackbar_action).performClick();
        host.settle();
        MainActivity again = restarted();
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
