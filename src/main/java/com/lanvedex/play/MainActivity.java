/*
 * Hosts the app's one screen: a drawer, a toolbar with search, and a single container,
 * fragment_first, whose fragment is swapped between home, book lists, downloads, top list,
 * languages, search results and settings. onCreate applies the saved theme, prepares an
 * interstitial ad, wires the drawer toggle and back-stack listener, picks a start fragment from
 * saved preferences and starts the download service. The toolbar navigation button acts as a back
 * arrow while the fragment back stack has entries and as a drawer toggle when it is empty;
 * syncActionBarArrowState re-decides this after every stack change and drawer close. The search
 * field and ACTION_SEARCH intents build the same results fragment and share the search counter, so
 * a run of searches occupies one back-stack entry. onResume re-reads the theme preference and bar
 * colours.
 */
package com.lanvedex.play;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.fragment.PreferencesFragment;
import com.lanvedex.play.fragment.detailFragment;
import com.lanvedex.play.fragment.languageFragment;
import com.lanvedex.play.fragment.listBook;
import com.lanvedex.play.fragment.listdownload;
import com.lanvedex.play.fragment.mainFragment;
import com.lanvedex.play.helper.ThemeColors;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Request code sent with the permission request built in requestStoragePermissions.
     */
    public static final int PERM_REQUEST_STORAGE_CODE = 77;
    /**
     * Is 0 while no "search" entry is on the back stack and 1 after the first search has stacked
     * one; the back arrow and onBackStackChanged put it back to 0.
     */
    public int search = 0;
    /**
     * Theme applied in onCreate; kept so onResume can compare it with the current preference and
     * notice a change made in settings.
     */
    public static boolean darkTheme;
    /**
     * Bar colours from ThemeColors, static and so shared process-wide; index 0 paints the action
     * and navigation bars and index 4 the status bar.
     */
    public static int[] colors;
    public FragmentManager fragmentManager;
    public SharedPreferences pm;
    public ActionBarDrawerToggle toggle;
    public DrawerLayout drawer;
    public Toolbar toolbar;
    public ActionBar mActBar;
    public InterstitialAd mInterstitialAd;
    public SearchView searchView;

    /**
     * Keeps one interstitial ad loading or loaded. The ad listeners call back into this method on
     * close and on open, so a new load is asked for after each showing.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Three cases: a null ad is built, given its listener and loaded; an ad already loaded or
        // loading is left alone; an idle ad is simply loaded again.
        if (mInterstitialAd == null || mInterstitialAd.isLoaded() || mInterstitialAd.isLoading()) {
            if (mInterstitialAd == null) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        requestNewInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                        requestNewInterstitial();
                    }
                });
                mInterstitialAd.loadAd(adRequest);
            }
        } else {
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * The back-stack depth is read once and captured by the click lambda, so this must run again
     * after every stack change and after the drawer closes, or the button would act on a stale
     * depth. Example: depth 2 hides the hamburger and a tap pops one entry; depth 0 shows the
     * hamburger and a tap opens or closes the drawer.
     */
    private void syncActionBarArrowState() {
        final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        this.toggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        this.toolbar.setNavigationOnClickListener(view -> {
            if (backStackEntryCount > 0) {
                try {
                    // popBackStack throws IllegalStateException once the state has been saved; the
                    // tap is then ignored instead of crashing.
                    fragmentManager.popBackStack();
                    search = 0;
                } catch (IllegalStateException unused) {
                }
            } else if (drawer != null && !drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.openDrawer(GravityCompat.START);
            } else if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    /**
     * True only when both read and write external storage are granted; either one missing gives
     * false.
     */
    public boolean isStoragePermissionGiven() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; at the root, with an empty stack, a dialog offers to
        // finish or hide; otherwise the default handling pops the fragment stack.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.titleCloseapp)).setMessage(getResources().getString(R.string.closeapp)).setPositiveButton(getResources().getString(R.string.close), (dialogInterface, i) -> {
                finish();
            }).setNegativeButton(getResources().getString(R.string.hide), (dialogInterface, i) -> {
                try {
                    // Hide sends the user to the home screen with a MAIN/HOME intent, which moves
                    // this task to the background without finishing the activity; a failure is
                    // only logged.
                    Intent homeIntent = new Intent("android.intent.action.MAIN", null);
                    homeIntent.addCategory("android.intent.category.HOME");
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(homeIntent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Runs first so the navigation button matches the new depth before the search counter is
        // checked.
        syncActionBarArrowState();
        // Once the "search" entry has left the stack, by the arrow or the system back, the next
        // search stacks a fresh one.
        boolean searchStacked = false;
        // Every entry is scanned by name, because other screens can be pushed above the search
        // entry. Example: search, then Top 100 gives entries "search" and "spisok_top"; popping
        // Top 100 keeps the counter at 1.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            searchStacked |= "search".equals(getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
        if (!searchStacked) {
            search = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // take the chosen style.
        pm = PreferenceManager.getDefaultSharedPreferences(this);
        darkTheme = pm.getBoolean("dark_theme", false);
        setTheme(darkTheme ? R.style.AppTheme_Dark_NoActionbar : R.style.AppTheme_Light_NoActionbar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getResources().getString(R.string.app_name));
        // The screen stays on only when disable_sleep is stored and true; a missing key keeps the
        // system default.
        if (pm != null && pm.contains("disable_sleep") && pm.getBoolean("disable_sleep", false)) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
            }
        }
        // The ad is built here with its listener, so the requestNewInterstitial call below takes
        // its load branch, not its create branch.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        drawer = findViewById(R.id.drawer_layout);
        try {
            // Hardware acceleration is requested for the whole window; a failure is logged and
            // startup goes on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fragmentManager = getSupportFragmentManager();
        // Registered here and removed again in onDestroy.
        fragmentManager.addOnBackStackChangedListener(this);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.books);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception e) {
        }

        // Closing the drawer recomputes the button role from the stack; opening forces the drawer
        // indicator on, so the hamburger shows while the drawer is open even when the stack is
        // deep.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                syncActionBarArrowState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toggle.setDrawerIndicatorEnabled(true);
            }
        };
        // This icon is what the toggle shows once the drawer indicator is disabled, that is while
        // the back stack has entries.
        toggle.setHomeAsUpIndicator(R.drawable.toggle_back);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A fragment already in the container means the fragment manager restored it after
        // recreation, so the start routing below runs only on a fresh start.
        Fragment galleryFragment = fragmentManager.findFragmentById(R.id.fragment_first);
        Bundle bndl;

        if (galleryFragment == null) {
            Fragment mainFrag = new mainFragment();
            // The home fragment is the base; anything routed below is stacked on top of it, so
            // back returns to home.
            fragmentManager.beginTransaction().add(R.id.fragment_first, mainFrag).commitAllowingStateLoss();

            // New books take precedence over the last listened list. Example: Book_count 3 with
            // NewBooks stored stacks the new-books detail list as list_new_books; Book_count 0, or
            // either key absent, falls to the last-reading check; with neither, home stays alone.
            if (pm.contains("Book_count") && pm.contains("NewBooks")) {
                int cnt = pm.getInt("Book_count", 0);
                if (cnt > 0) {
                    bndl = new Bundle();
                    bndl.putString("href", "http://www.loyalbooks.com");
                    bndl.putString("title", "News books");
                    galleryFragment = new detailFragment();
                    galleryFragment.setArguments(bndl);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                            .addToBackStack("list_new_books").commitAllowingStateLoss();
                } else if (pm.contains("lastreadingtitle") && pm.contains("lastreadinghttp")) {
                    // Both strings are only checked for null; the list fragment receives nothing
                    // but razdel set to play_list.
                    String lastlisten = pm.getString("lastreadinghttp", null);
                    String namelist = pm.getString("lastreadingtitle", null);
                    if (lastlisten != null && namelist != null) {
                        galleryFragment = new listBook();
                        bndl = new Bundle();
                        bndl.putString("razdel", "play_list");
                        galleryFragment.setArguments(bndl);
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                                .addToBackStack("list_play").commitAllowingStateLoss();
                    }
                }
            } else if (pm.contains("lastreadingtitle") && pm.contains("lastreadinghttp")) {
                String lastlisten = pm.getString("lastreadinghttp", null);
                String namelist = pm.getString("lastreadingtitle", null);
                if (lastlisten != null && namelist != null) {
                    galleryFragment = new listBook();
                    bndl = new Bundle();
                    bndl.putString("razdel", "play_list");
                    galleryFragment.setArguments(bndl);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                            .addToBackStack("list_play").commitAllowingStateLoss();
                }
            }
        }
        try {
            // The plain start is tried first; if it throws IllegalStateException the service is
            // started as a foreground service instead, and any further failure is only logged.
            DownloadService.start(this, BookDownloadService.class);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            try {
                DownloadService.startForeground(this, BookDownloadService.class);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view's suggestions come from the searchable info of this activity; the submit
        // listener below turns each query into a results fragment.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        if (null != searchManager && null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Fragment fragment;
                    // An empty query is not saved as a recent suggestion, but it still opens a
                    // results fragment below.
                    if (!TextUtils.isEmpty(query)) {
                        try {
                            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(),
                                    "com.lanvedex.play.helper.MySuggestionProvider", 1);
                            suggestions.saveRecentQuery(query, null);
                        } catch (Exception e) {
                        }
                    }
                    fragment = new detailFragment();
                    Bundle bndl = new Bundle();
                    String encodedQuery = query;
                    // The query is form-encoded as UTF-8 for the search URL, so "war and peace"
                    // becomes "war+and+peace"; if encoding fails the raw text is used.
                    try {
                        encodedQuery = URLEncoder.encode(query, "UTF-8");
                    } catch (Exception e1) {
                    }
                    bndl.putString("href", "http://www.loyalbooks.com/search?q=" + encodedQuery);
                    // The raw text goes under cleanurl and title for display, the encoded form
                    // under query and inside href.
                    bndl.putString("cleanurl", query);
                    bndl.putString("query", encodedQuery);
                    bndl.putString("title", query);
                    fragment.setArguments(bndl);
                    // Only the first search goes onto the back stack. Later searches replace it in
                    // place with commitNow, so one back press leaves the whole run of results. The
                    // counter drops to 0 when the "search" entry leaves the stack.
                    if (search == 0) {
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("search").commitAllowingStateLoss();
                        ++search;
                    } else {
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).commitNow();
                    }
                    // Collapsing, emptying and unfocusing the field returns the toolbar to its
                    // normal state after each submit.
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the back-stack listener added in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer; the event is still passed to super so the
        // default key handling also runs.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null && !drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.openDrawer(GravityCompat.START);
            } else if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment galleryFragment;
        Bundle bndl = new Bundle();
        int id = item.getItemId();

        switch (id) {
            case R.id.main_anime:
                galleryFragment = new mainFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .commitAllowingStateLoss();
                break;
            case R.id.play_book:
                galleryFragment = new listBook();
                bndl.putString("razdel", "play_list");
                galleryFragment.setArguments(bndl);
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("list_play").commitAllowingStateLoss();
                break;
            case R.id.read_book:
                galleryFragment = new listBook();
                bndl.putString("razdel", "read_list");
                galleryFragment.setArguments(bndl);
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("list_read").commitAllowingStateLoss();
                break;
            case R.id.nav_gallery:
                galleryFragment = new listBook();
                bndl.putString("razdel", "favorit_list");
                galleryFragment.setArguments(bndl);
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("list_favorite").commitAllowingStateLoss();
                break;
            case R.id.all_download:
                galleryFragment = new listdownload();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("spisok_download").commitAllowingStateLoss();
                break;
            case R.id.all_top:
                galleryFragment = new detailFragment();
                bndl.putString("href", "http://www.loyalbooks.com/Top_100");
                bndl.putString("title", "Top 100");
                galleryFragment.setArguments(bndl);
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("spisok_top").commitAllowingStateLoss();
                break;
            case R.id.all_language:
                galleryFragment = new languageFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("spisok_lang").commitAllowingStateLoss();
                break;
            case R.id.radio:
                // The store and web links open in other apps through VIEW intents in a new task;
                // when no app can handle the link the exception is swallowed.
                Intent radioAppIntent = new Intent("android.intent.action.VIEW");
                radioAppIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.radio.app"));
                radioAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(radioAppIntent);
                } catch (Exception ignored) {

                }

                break;
            case R.id.confid:
                Intent privacyPolicyIntent = new Intent("android.intent.action.VIEW");
                privacyPolicyIntent.setData(Uri.parse("https://privacy.example/privacy_policy/"));
                privacyPolicyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(privacyPolicyIntent);
                } catch (Exception ignored) {

                }

                break;
            case R.id.another:
                Intent developerPageIntent = new Intent("android.intent.action.VIEW");
                developerPageIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                developerPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(developerPageIntent);
                break;
        }
        // The drawer closes after any item, external links included.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Fragment fragment;
        String query;
        if (extras == null) {
            return;
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query)) {
                try {
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                            "com.lanvedex.play.helper.MySuggestionProvider", 1);
                    suggestions.saveRecentQuery(query, null);
                } catch (Exception e) {
                }
                // Builds the same results fragment as the toolbar submit; any failure while
                // building or committing is swallowed and the current screen stays.
                try {
                    fragment = new detailFragment();
                    Bundle bndl = new Bundle();
                    String encodedQuery = query;
                    try {
                        encodedQuery = URLEncoder.encode(query, "UTF-8");
                    } catch (Exception e1) {
                    }
                    bndl.putString("href", "http://www.loyalbooks.com/search?q=" + encodedQuery);
                    bndl.putString("cleanurl", query);
                    bndl.putString("query", encodedQuery);
                    bndl.putString("title", query);
                    fragment.setArguments(bndl);
                    // Uses the same stacking rule and the same counter as the submit handler, so
                    // searches from either source share one back-stack entry.
                    if (search == 0) {
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("search").commitAllowingStateLoss();
                        ++search;
                    } else {
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).commitNow();
                    }
                    // searchView stays null until onCreateOptionsMenu has run.
                    if (searchView != null) {
                        searchView.onActionViewCollapsed();
                        searchView.setQuery("", false);
                        searchView.clearFocus();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment galleryFragment;
        switch (id) {
            // The search item is driven by its action view, so nothing is done here.
            case R.id.menu_search:
                break;
            case R.id.action_settings:
                // Settings are stacked as "setting", so back leaves them.
                galleryFragment = new PreferencesFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, galleryFragment)
                        .addToBackStack("setting").commitAllowingStateLoss();
                break;
            case R.id.report:
                AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
                rateDialog.setTitle(getString(R.string.google_play_title));
                rateDialog.setMessage(getString(R.string.google_play_message));
                rateDialog.setPositiveButton(getResources().getText(R.string.ok), (dialog, which) -> {
                    final String packageName = getPackageName();
                    // The market scheme opens the store app on this app's own listing.
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    // No history keeps the store page out of the back stack; new document with
                    // multiple task opens it as a separate task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);

                    } catch (ActivityNotFoundException e1) {
                        // When no app handles the market scheme, the same listing opens as a web
                        // page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    dialog.dismiss();
                });
                rateDialog.setNegativeButton(getResources().getText(R.string.no), (dialog, which) -> dialog.dismiss());
                rateDialog.show();
                break;
        }
        // Every item, handled here or not, is still passed to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // counts granted storage permissions (read and write)
        int grantedCount = 0;
        // grantResults is indexed in step with permissions, so entry i answers permission i.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                try {
                    Toast toast = Toast.makeText(this, "Permission "
                            + permissions[i] + " DENIED", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        // The toast may have no view or no message view; the colour is optional,
                        // so any error is swallowed and the toast still shows.
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ee) {
                    }
                    toast.show();
                } catch (Exception e) {
                }
            }

            // Counts storage grants in this callback only. Example: if read was already granted
            // and only write was requested, the count ends at 1 and no success toast appears.
            if ((permissions[i].compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) ||
                    (permissions[i].compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                grantedCount++;
            }
        }
        // The success toast needs both grants; on P and later it asks for a restart, otherwise it
        // confirms the grant.
        if (2 == grantedCount) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Toast toast = Toast.makeText(this, "Please, restart app!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e) {
                    }
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(this, "Permission is given!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e) {
                    }
                    toast.show();
                }
            } catch (Exception e) {
            }
        }
        super.onRequestPermissionsResult(code, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is only reloaded when it is neither loaded nor loading.
        if (null != mInterstitialAd && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            requestNewInterstitial();
        }
        if (null != pm) {
            // A dark-theme preference differing from the theme applied in onCreate means the
            // setting changed, so the app is handed to Util's restartApp.
            if (darkTheme != pm.getBoolean("dark_theme", false)) {
                Util.getInstance().restartApp(getApplicationContext());
            }
            // Colours are refreshed on each resume, so changes made in settings reach the bars on
            // return.
            colors = ThemeColors.getColors(pm);
            setColorToBars();
        }
        setTitle(getResources().getString(R.string.app_name));
    }

    public void requestStoragePermissions() {
        // Below M storage permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<String>();
            // Only missing permissions are asked for. Example: with read granted and write
            // missing, the request array holds write alone.
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                try {
                    // The denial notice is shown just before the system permission dialog; the
                    // answer arrives in onRequestPermissionsResult.
                    Util.getInstance().toast(this, getString(R.string.storage_permission_denied));
                } catch (Exception ee) {
                }
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        PERM_REQUEST_STORAGE_CODE);
            }
        }
    }

    /**
     * Does nothing without preferences. colors is read again, so this also works when called
     * before onResume has filled it.
     */
    public void setColorToBars() {
        if (null != pm) {
            colors = ThemeColors.getColors(pm);
            mActBar = getSupportActionBar();
            if (null != mActBar) {
                mActBar.setBackgroundDrawable(new ColorDrawable(colors[0]));
            }
            // The navigation and status bar colour setters exist only from Lollipop, so older
            // devices keep only the action bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(colors[0]);
                window.setStatusBarColor(colors[4]);
            }
        }
    }
}
