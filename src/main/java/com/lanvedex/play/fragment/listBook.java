/*
 * Shows one of three saved book lists (favorit_list, read_list, play_list) in a grid, chosen by
 * the razdel argument. onCreateView picks the Realm file and title for that list and sizes the
 * grid from preferences or screen width. If listItems is still empty, it reads every stored book
 * in a background Realm transaction. Default preferences keyed by each book's URL decide which
 * books appear and what progress text they carry, and the book matching the last-read URL is moved
 * to the top. The success callback hands the rows to the adapter and closes the Realm; a rebuilt
 * view reuses the rows already held.
 */
package com.lanvedex.play.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerAdapterBooks;
import com.lanvedex.play.adapter.RecyclerItem;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.model.book;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class listBook extends Fragment {
    /**
     * Host activity, captured in onCreateView and used for titles, Realm initialisation and the
     * adapter.
     */
    public FragmentActivity content;
    /**
     * Rows for the adapter: filled on Realm's background thread and read in the success callback.
     * Kept on the fragment, so a rebuilt view reuses them.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public RecyclerAdapterBooks mAdapter;
    /**
     * Which list to show, taken from the razdel argument; the switch statements below rely on it
     * being one of the three keys.
     */
    public String razdel;
    /**
     * Value passed to RecyclerAdapterBooks: 9, unless the favourites branch sets it to 10.
     */
    public int main = 9;
    public SharedPreferences pm;
    /**
     * Row for the book whose URL equals the lastreadinghttp preference; held aside during the loop
     * and inserted first afterwards.
     */
    public RecyclerItem lastReadItem = null;
    /**
     * Realm configuration for the chosen list. It stays null if both build attempts fail;
     * Realm.getInstance then throws, and the outer catch logs it.
     */
    public RealmConfiguration myConfig;
    /**
     * Title set on the activity here and again on every resume.
     */
    public String titleList = "";

    /**
     * Opting in to the options menu is what makes onCreateOptionsMenu below get called for this
     * fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        setHasOptionsMenu(true);
    }

    /**
     * Nothing is inflated here: the report item is looked up in the existing menu and made
     * visible, so findItem must find it.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuItem menuItem = menu.findItem(R.id.report);
        menuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The arguments are read first, because razdel chooses the Realm file, the title and the row
     * filter used further down.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        content = getActivity();

        Bundle extra = this.getArguments();
        if (extra != null) {
            razdel = extra.getString("razdel");
        }
        if (content != null)
            pm = PreferenceManager.getDefaultSharedPreferences(content);

        View view = inflater.inflate(R.layout.fragment_list_book, container, false);
        RecyclerView mRecyclerView = view.findViewById(R.id.list_book_read);

        switch (razdel) {
            case "favorit_list": {
                main = 10;
                try {
                    // Favourites have their own Realm file; the play and history lists share
                    // another, and which books appear is decided later by preference keys. If
                    // building the configuration fails, Realm is initialised and the build is
                    // tried once more.
                    myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    try {
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();
                    } catch (Exception e2) {
                        Crashlytics.logException(e2);
                    }
                }
                if (content != null) {
                    titleList = content.getResources().getString(R.string.favorite_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            // read_list opens the same Realm file as play_list. Neither filter case below matches
            // it, so every stored book is listed.
            case "read_list": {
                try {
                    myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    try {
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e2) {
                        Crashlytics.logException(e2);
                    }
                }
                if (content != null) {
                    titleList = content.getResources().getString(R.string.read_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case "play_list": {
                try {
                    myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    try {
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e2) {
                        Crashlytics.logException(e2);
                    }
                }
                if (content != null) {
                    titleList = content.getResources().getString(R.string.play_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
        // The grid_columns preference is stored as text. A value of -1, automatic detection left
        // on (its default is true), or no preferences at all each fall back to a count computed
        // from the screen width.
        int grid;

        if (pm != null) {
            grid = Integer.parseInt(pm.getString("grid_columns", "-1"));

            if (grid == -1 || pm.getBoolean("grid_columns_automatic_detection", true)) {
                grid = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            grid = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), grid));
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new RecyclerAdapterBooks(mRecyclerView, main, content, content.getSupportFragmentManager());
        mRecyclerView.setAdapter(mAdapter);

        // Loads only when nothing is held yet; otherwise the rows from a previous view go straight
        // to the adapter.
        if (listItems.size() == 0) {
            Realm realm;
            try {
                realm = Realm.getInstance(myConfig);
                try {
                    // The transaction body runs on a Realm background thread, while the success
                    // and error callbacks run back on this thread, so the adapter is touched only
                    // there.
                    realm.executeTransactionAsync(bgRealm -> {
                        // An empty Realm adds no rows, and the success callback then leaves the
                        // adapter untouched.
                        if (!bgRealm.isEmpty()) {
                            RealmResults<book> presults = bgRealm.where(book.class).findAll();
                            int count = presults.size();
                            // Walks the results from the last index down to 0, so rows appear in
                            // reverse of query order; with 3 books, k = 1..3 reads indices 2, 1,
                            // 0.
                            for (int k = 1; k <= count; k++) {
                                book punkt = presults.get(count - k);
                                if (punkt != null) {
                                    // Maps razdel to a filter: 0 for play_list, 1 for
                                    // favorit_list, and -1 (no filter) for anything else.
                                    int listKind = -1;

                                    switch (razdel) {
                                        case "play_list":
                                            listKind = 0;
                                            break;
                                        case "favorit_list":
                                            listKind = 1;
                                            break;
                                    }
                                    switch (listKind) {
                                        case 0:
                                            // play_list shows only books with a non-empty URL that
                                            // have a saved "<url>_songPosit" preference; all
                                            // others are skipped.
                                            String prefQuery = punkt.getUrlBook();

                                            if (prefQuery == null || prefQuery.isEmpty())
                                                prefQuery = "";
                                            String progressText = "";

                                            if (!prefQuery.isEmpty()) {
                                                if (pm != null && pm.contains(prefQuery + "_songPosit")) {
                                                    if (pm.contains(prefQuery + "_songList")) {
                                                        //noinspection ConstantConditions
                                                        float size = 0;
                                                        try {
                                                            // The saved "<url>_songList" value plus 1 is
                                                            // compared with the book's track count; if reading
                                                            // it throws, size stays 0 and no progress text is
                                                            // made.
                                                            size = pm.getInt(prefQuery + "_songList", 0) + 1f;
                                                        } catch (Exception ignored) {
                                                        }
                                                        float trackCount = 0;
                                                        try {
                                                            trackCount = punkt.getRealmList().size();
                                                        } catch (Exception ignored) {
                                                        }
                                                        // Equal counts give "100 %", and fewer reached than
                                                        // tracks give a rounded percentage. For example, a
                                                        // saved value of 4 with 20 tracks gives size 5, and
                                                        // 5 / 20 * 100 = 25, so "25 %". A count above the
                                                        // track total, or missing data, leaves the text
                                                        // empty.
                                                        if (size >= 1 && trackCount > 0) {
                                                            if (size == trackCount) {
                                                                progressText = "100 %";
                                                            } else if (trackCount > size) {
                                                                size = (size / trackCount) * 100;
                                                                try {
                                                                    progressText = Math.round(size) + " %";
                                                                } catch (Exception ignored) {
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (TextUtils.isEmpty(progressText))
                                                        progressText = "";
                                                    try {
                                                        String lastreading = "";
                                                        try {
                                                            if (pm.contains("lastreadinghttp")) {
                                                                lastreading = pm.getString("lastreadinghttp", "");
                                                            }
                                                        } catch (Exception e) {
                                                            Crashlytics.logException(e);
                                                            // If reading the last-read URL throws, the error is
                                                            // logged and this book gets no row.
                                                            continue;
                                                        }
                                                        // The book matching the last-read URL is held in
                                                        // lastReadItem rather than added. After the loop it is
                                                        // inserted at position 0, so it shows first. If
                                                        // several books match, the last one visited wins.
                                                        if (lastreading.equals(punkt.getUrlBook())) {
                                                            lastReadItem = new RecyclerItem(progressText, punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(),
                                                                    punkt.getUrlImage(), punkt.getUrlBook(), punkt.getTitleBook());
                                                        } else
                                                            listItems.add(new RecyclerItem(progressText, punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(),
                                                                    punkt.getUrlImage(), punkt.getUrlBook(), punkt.getTitleBook()));
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            prefQuery = punkt.getUrlBook();

                                            if (prefQuery == null || prefQuery.isEmpty())
                                                prefQuery = "";
                                            if (!prefQuery.isEmpty()) {
                                                // A book appears in favourites only if its
                                                // "<url>_favorite" preference is set and not 0.
                                                if (pm != null && pm.getInt(prefQuery + "_favorite", 0) != 0) {
                                                    try {
                                                        String lastreading = "";
                                                        try {
                                                            if (pm.contains("lastreadinghttp")) {
                                                                //noinspection ConstantConditions
                                                                lastreading = pm.getString("lastreadinghttp", "");
                                                            }
                                                        } catch (Exception e) {
                                                            Crashlytics.logException(e);
                                                            continue;
                                                        }
                                                        if (lastreading.equals(punkt.getUrlBook())) {
                                                            // Favourite rows use the constructor without
                                                            // progress text; as in the play list, the last-read
                                                            // book is held aside instead of added.
                                                            lastReadItem = new RecyclerItem(punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(),
                                                                    punkt.getUrlImage(), punkt.getUrlBook(), punkt.getTitleBook());
                                                        } else
                                                            listItems.add(new RecyclerItem(punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(),
                                                                    punkt.getUrlImage(), punkt.getUrlBook(), punkt.getTitleBook()));
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                            break;
                                        // Any other razdel, which here means read_list, adds every
                                        // book with no progress text and no last-read reordering.
                                        default:
                                            try {
                                                listItems.add(new RecyclerItem(punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(),
                                                        punkt.getUrlImage(), punkt.getUrlBook(), punkt.getTitleBook()));
                                            } catch (Exception e) {
                                                Crashlytics.logException(e);
                                            }
                                    }
                                }
                            }
                            // Puts the last-read book at position 0, ahead of every other row.
                            if (lastReadItem != null) {
                                try {
                                    listItems.add(0, lastReadItem);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }, () -> {
                        // Success callback: passes rows on only if any were found, then closes the
                        // Realm opened above.
                        if (listItems.size() > 0) {
                            mAdapter.setSample(listItems);
                        }
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    }, error -> {
                        // On a failed transaction no rows are shown and the Realm is closed.
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    });
                } catch (Exception e) {
                    // If starting the transaction throws, no callback will run, so the Realm is
                    // closed here.
                    Crashlytics.logException(e);
                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }
            } catch (Exception e) {
                // Realm.getInstance failed, for example with no configuration; the exception is
                // logged and the grid stays empty.
                Crashlytics.logException(e);
            }
        } else
            mAdapter.setSample(listItems);
        return view;
    }

    /**
     * Restores this list's title and recolours the bars on each resume. It restarts the app if the
     * dark_theme preference no longer matches MainActivity.darkTheme.
     */
    @Override
    public void onResume() {
        super.onResume();
        content.setTitle(titleList);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        if (pm != null) {
            if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false))
                Util.getInstance().restartApp(getContext());
        }
    }
}
