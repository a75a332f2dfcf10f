/*
 * Checks that the app's backup is wired up. The first test creates the backup agent named in the
 * manifest and reads its helpers' private fields by reflection, checking that exactly two are
 * registered: one for the default settings file and one for the saved books file in the files
 * directory. The second test taps the online backup entry on the settings screen and expects one
 * request to BackupManager.
 */
package com.lanvedex.play.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;

import androidx.preference.PreferenceManager;

import com.lanvedex.play.AppHost;
import com.lanvedex.play.R;
import com.lanvedex.play.fragment.PreferencesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Robolectric has no native backup helpers, so the files the agent's helpers would send are
     * read from them.
     */
    @Test
    public void agentFromManifestBacksUpSettingsAndSavedBooks() throws Exception {
        Application app = AppHost.app();
        // commit writes synchronously, so the default preferences file is on disk before the
        // existence check on it below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        // The class comes from the backupAgentName in the application info, so a missing or
        // mistyped agent entry in the manifest fails here.
        BackupAgent agent = (BackupAgent) Class.forName(app.getApplicationInfo().backupAgentName).newInstance();
        // create runs the agent's onCreate, which is where a BackupAgentHelper registers its
        // helpers; without it the helper map read next would be empty.
        BackupAgentController.of(agent).create();
        Map<?, ?> helpers = field(((BackupAgentHelper) agent).getDispatcher(), "mHelpers");
        // The key "prefs" must name a helper holding exactly one preference group, and that group
        // must resolve to an existing preferences file.
        String[] prefs = field(helpers.get("prefs"), "mPrefGroups");
        assertEquals(1, prefs.length);
        assertTrue(app.getSharedPreferencesPath(prefs[0]).exists());
        Object saved = helpers.get("read_list_news.realm");
        assertArrayEquals(new String[]{"read_list_news.realm"}, field(saved, "mFiles"));
        assertEquals(app.getFilesDir(), field(saved, "mFilesDir"));
        // Exactly two keys, so any helper added beyond these two fails the test.
        assertEquals(2, helpers.size());
    }

    @Test
    public void backupEntryInSettingsRequestsBackup() {
        host.launch();
        host.activity().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferencesFragment settings = host.screen(PreferencesFragment.class);
        settings.findPreference("backup_online").performClick();
        // The count is read through a fresh BackupManager, so the shadow must keep it across
        // instances; exactly one dataChanged call must come from the click.
        assertEquals(1, shadowOf(new BackupManager(AppHost.app())).getDataChangedCount());
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; the unchecked
     * cast means a wrong T only fails with ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
