/*
 * Drives MainActivity's small dialogs and outward links under Robolectric: the rate dialog, the
 * drawer's external links, the dialog shown on back at the root, and the storage permission flow
 * started from settings. Each test begins with start(), which waits for mainFragment so the
 * toolbar and drawer exist. press() clicks a button on the latest AlertDialog, and started() takes
 * the next activity intent the application recorded. Because each started() call consumes one
 * intent, the checks follow the order in which the intents were started.
 */
package com.lanvedex.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lanvedex.play.fragment.PreferencesFragment;
import com.lanvedex.play.fragment.mainFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The small dialogs and links of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {
    @Rule
    public final AppHost host = new AppHost();

    private MainActivity start() {
        MainActivity activity = host.launch();
        host.screen(mainFragment.class);
        return activity;
    }

    /**
     * settle runs the pending work after the click, so the dismissal and any started intent are in
     * place before the next check.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls give two different
     * starts, or null once none is left.
     */
    private Intent started() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /** An app of that name that opens VIEW links with the scheme. */
    private static void install(String app, String scheme) {
        // Registers an activity for the component with a VIEW filter in the default category and
        // the given scheme, so that intent resolution finds a handler for links of that scheme.
        ComponentName component = new ComponentName(app, app + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void rateDialogOpensStoreElseWebPage() {
        MainActivity activity = start();
        // With checkActivities on, starting an intent that no registered activity resolves throws
        // instead of being recorded. The apps installed below therefore decide which link the rate
        // dialog can open.
        shadowOf(AppHost.app()).checkActivities(true);
        // Only an http handler exists at this point, so the dialog is expected to open the web
        // page.
        install("browser", "http");
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.report));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://play.google.com/store/apps/details?id=com.lanvedex.play", started().getDataString());

        // Once a market handler is also present, the same dialog opens the store link with
        // NO_HISTORY set and closes itself.
        install("store", "market");
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.report));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = started();
        assertEquals("market://details?id=com.lanvedex.play", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerLinksOpenAndCloseDrawer() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Links and menu items pair by index: item i must open link i.
        String[] links = {"https://play.google.com/store/apps/details?id=org.radio.app",
                "https://privacy.example/privacy_policy/", "https://play.google.com/store/apps/dev?id=0000000000000000000"};
        int[] items = {R.id.radio, R.id.confid, R.id.another};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened before each item, so finding it closed afterwards shows that
            // the selection closed it.
            drawer.openDrawer(Gravity.START);
            host.settle();
            activity.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            host.settle();
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void backAtRootAsksCloseOrHide() {
        MainActivity activity = start();
        // At the root, back shows a dialog. Its negative button sends a HOME intent and keeps the
        // activity running, and its positive button, titled "Exit", finishes the activity.
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals("Exit", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionRequestAndResults() {
        MainActivity activity = start();
        // Restore settings needs storage access. Without it, the app shows a toast and requests
        // read and write permission with PERM_REQUEST_STORAGE_CODE.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.action_settings));
        PreferencesFragment settings = host.screen(PreferencesFragment.class);
        AppHost.rowWithText(settings.getListView(), android.R.id.title, "Restore settings").performClick();
        assertEquals("Storage permission is required", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERM_REQUEST_STORAGE_CODE, request.requestCode);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(asked, request.requestedPermissions);

        // The results are fed in by hand. One denial gives a toast naming the denied permission;
        // two grants add exactly one toast asking for a restart, which the count before and after
        // confirms.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission android.permission.READ_EXTERNAL_STORAGE DENIED", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Please, restart app!", ShadowToast.getTextOfLatestToast());
    }
}
