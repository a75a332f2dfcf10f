/*
 * Builds and shows a scrolling list of book genres, each row a title paired with a link, plus one
 * extra app entry. onCreateView sets up the view, theme colors and the adapter. If the fragment
 * already holds rows, it hands them straight to the adapter; otherwise it starts AsyncTaskHelper.
 * The task shows the loading view, fills two parallel title and link lists off the UI thread, then
 * rebuilds listItems and passes them to the adapter. onResume recolors the bars and restarts the
 * app when the stored dark-theme preference no longer matches MainActivity.darkTheme.
 */
package com.lanvedex.play.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerAdapterRazdels;
import com.lanvedex.play.adapter.RecyclerItem;
import com.lanvedex.play.helper.ThemeColors;
import com.lanvedex.play.helper.Util;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

public class mainFragment extends Fragment {

    /**
     * Belongs to the fragment instance rather than its view, so rows loaded once survive a
     * recreated view. onPostExecute writes it and onCreateView reads it.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Host activity captured in onCreateView; it is null when the fragment is detached, and every
     * use below checks for that.
     */
    public FragmentActivity content;
    /**
     * Stays null when there is no activity, which skips the color lookup here and the theme check
     * in onResume.
     */
    public SharedPreferences pm;
    /**
     * Starts another load when tapped and is hidden once rows are shown.
     */
    public Button buttonreload;
    /**
     * Loading indicator: made visible in onPreExecute and hidden when rows arrive.
     */
    public RelativeLayout gifImageView;
    public RecyclerAdapterRazdels mAdapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must already contain R.id.report, inflated elsewhere, because findItem returns
        // null for an absent id.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main2, container, false);
        content = getActivity();
        buttonreload = view.findViewById(R.id.buttonReload);
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.book_new));
        }
        // The rows take the saved secondary color, or this default without preferences.
        int color = -14210504;
        // Index 1 of the saved theme colors becomes the row color passed to the adapter.
        if (pm != null) {
            int[] colors = ThemeColors.getColors(pm);
            color = colors[1];
        }
        if (pm != null) {
            // Publishes the same color array through a static field that other screens read.
            MainActivity.colors = ThemeColors.getColors(pm);
        }
        try {
            // A count of 0 clears the launcher badge when the launcher supports one.
            if (ShortcutBadger.isBadgeCounterSupported(content)) {
                ShortcutBadger.applyCount(content, 0);
            }
        } catch (Exception er) {
            // Badge support is optional; failures are ignored.
        }
        // Each tap starts a separate task on the thread pool; because each run clears and refills
        // listItems, the run that finishes last decides the rows.
        buttonreload.setOnClickListener(v -> new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        gifImageView = view.findViewById(R.id.animation1);

        RecyclerView mRecyclerView = view.findViewById(R.id.new_razdel);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(content);
        if (content != null) {
            FragmentManager fm = content.getSupportFragmentManager();
            // The adapter exists only when an activity is attached; otherwise the list stays
            // without an adapter and setSample is skipped below.
            mAdapter = new RecyclerAdapterRazdels(fm, color, getActivity());
        }

        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        // True when this instance already loaded rows earlier and only its view is being rebuilt,
        // so no new load is started.
        if (listItems.size() > 0) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (mAdapter != null) {
                mAdapter.setSample(listItems);
            }
            buttonreload.setVisibility(View.GONE);
        } else {
            // First view for this instance: load the genres, which also hides the reload button on
            // success.
            new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        if (pm != null) {
            // A mismatch means the preference changed while the app kept the old theme, so the
            // whole app restarts to apply it.
            if (MainActivity.darkTheme != (pm.getBoolean("dark_theme", false))) {
                Util.getInstance().restartApp(getContext());
            }
        }
        if (content != null) {
            // onResume runs after onCreateView, so this title replaces the one set there.
            content.setTitle(content.getResources().getString(R.string.app_name));
        }

    }

    /**
     * Inner, non-static class, so its callbacks read and write the fragment's fields such as
     * listItems, mAdapter and buttonreload directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<Void, Void, String> {

        /**
         * Parallel lists: the title at index i belongs with the link at the same index in
         * arrayHrev.
         */
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        public final ArrayList<String> arrayHrev = new ArrayList<>();

        /**
         * Fills both lists with 50 fixed genre names and their genre page URLs without any network
         * access; the returned null is ignored by onPostExecute.
         */
        @Override
        public String doInBackground(Void... voids) {
            arrayTitle.add("Adventure");
            arrayHrev.add("http://www.loyalbooks.com/genre/Adventure");
            arrayTitle.add("Advice");
            arrayHrev.add("http://www.loyalbooks.com/genre/Advice");
            arrayTitle.add("Art");
            arrayHrev.add("http://www.loyalbooks.com/genre/Art");
            arrayTitle.add("Ancient Texts");
            arrayHrev.add("http://www.loyalbooks.com/genre/Ancient_Texts");
            arrayTitle.add("Animals");
            arrayHrev.add("http://www.loyalbooks.com/genre/Animals");
            arrayTitle.add("Biography");
            arrayHrev.add("http://www.loyalbooks.com/genre/Biography");
            arrayTitle.add("Children");
            arrayHrev.add("http://www.loyalbooks.com/genre/Children");
            arrayTitle.add("Classics (antiquity)");
            arrayHrev.add("http://www.loyalbooks.com/genre/Classics_antiquity");
            arrayTitle.add("Comedy");
            arrayHrev.add("http://www.loyalbooks.com/genre/Comedy");
            arrayTitle.add("Cookery");
            arrayHrev.add("http://www.loyalbooks.com/genre/Cookery");
            arrayTitle.add("Dramatic Works");
            arrayHrev.add("http://www.loyalbooks.com/genre/Dramatic_Works");
            arrayTitle.add("Economics");
            arrayHrev.add("http://www.loyalbooks.com/genre/Economics_Political_Economy");
            arrayTitle.add("Epistolary fiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Epistolary_fiction");
            arrayTitle.add("Essay/Short nonfiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Essay_Short_nonfiction");
            arrayTitle.add("Fairy tales");
            arrayHrev.add("http://www.loyalbooks.com/genre/Fairy_tales");
            arrayTitle.add("Fantasy");
            arrayHrev.add("http://www.loyalbooks.com/genre/Fantasy");
            arrayTitle.add("Fiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Fiction");
            arrayTitle.add("Historical Fiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Historical_Fiction");
            arrayTitle.add("History");
            arrayHrev.add("http://www.loyalbooks.com/genre/History");
            arrayTitle.add("Holiday");
            arrayHrev.add("http://www.loyalbooks.com/genre/Holiday");
            arrayTitle.add("Horror/Ghost stories");
            arrayHrev.add("http://www.loyalbooks.com/genre/Horror_Ghost_stories");
            arrayTitle.add("Humor");
            arrayHrev.add("http://www.loyalbooks.com/genre/Humor");
            arrayTitle.add("Instruction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Instruction");
            arrayTitle.add("Languages");
            arrayHrev.add("http://www.loyalbooks.com/genre/Languages");
            arrayTitle.add("Literature");
            arrayHrev.add("http://www.loyalbooks.com/genre/Literature");
            arrayTitle.add("Memoirs");
            arrayHrev.add("http://www.loyalbooks.com/genre/Memoirs");
            arrayTitle.add("Music");
            arrayHrev.add("http://www.loyalbooks.com/genre/Music");
            arrayTitle.add("Mystery");
            arrayHrev.add("http://www.loyalbooks.com/genre/Mystery");
            arrayTitle.add("Myths/Legends");
            arrayHrev.add("http://www.loyalbooks.com/genre/Myths_Legends");
            arrayTitle.add("Nature");
            arrayHrev.add("http://www.loyalbooks.com/genre/Nature");
            arrayTitle.add("Non-fiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Non-fiction");
            arrayTitle.add("Philosophy");
            arrayHrev.add("http://www.loyalbooks.com/genre/Philosophy");
            arrayTitle.add("Play");
            arrayHrev.add("http://www.loyalbooks.com/genre/Play");
            arrayTitle.add("Poetry");
            arrayHrev.add("http://www.loyalbooks.com/genre/Poetry");
            arrayTitle.add("Politics");
            arrayHrev.add("http://www.loyalbooks.com/genre/Politics");
            arrayTitle.add("Psychology");
            arrayHrev.add("http://www.loyalbooks.com/genre/Psychology");
            arrayTitle.add("Romance");
            arrayHrev.add("http://www.loyalbooks.com/genre/Romance");
            arrayTitle.add("Religion");
            arrayHrev.add("http://www.loyalbooks.com/genre/Religion");
            arrayTitle.add("Satire");
            arrayHrev.add("http://www.loyalbooks.com/genre/Satire");
            arrayTitle.add("Science");
            arrayHrev.add("http://www.loyalbooks.com/genre/Science");
            arrayTitle.add("Science fiction");
            arrayHrev.add("http://www.loyalbooks.com/genre/Science_fiction");
            arrayTitle.add("Sea stories");
            arrayHrev.add("http://www.loyalbooks.com/genre/Sea_stories");
            arrayTitle.add("Self Published");
            arrayHrev.add("http://www.loyalbooks.com/genre/Self-Published");
            arrayTitle.add("Short stories");
            arrayHrev.add("http://www.loyalbooks.com/genre/Short_stories");
            arrayTitle.add("Spy stories");
            arrayHrev.add("http://www.loyalbooks.com/genre/Spy_stories");
            arrayTitle.add("Teen/Young adult");
            arrayHrev.add("http://www.loyalbooks.com/genre/Teen_Young_adult");
            arrayTitle.add("Tragedy");
            arrayHrev.add("http://www.loyalbooks.com/genre/Tragedy");
            arrayTitle.add("Travel");
            arrayHrev.add("http://www.loyalbooks.com/genre/Travel");
            arrayTitle.add("War stories");
            arrayHrev.add("http://www.loyalbooks.com/genre/War_stories");
            arrayTitle.add("Westerns");
            arrayHrev.add("http://www.loyalbooks.com/genre/Westerns");
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread after the background step, so touching views here is allowed.
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            // Both lists are non-empty after doInBackground; if either were empty, listItems would
            // keep its old rows and the reload button would stay visible.
            if (arrayTitle.size() > 0 && arrayHrev.size() > 0) {
                buttonreload.setVisibility(View.GONE);
                // Every run fills the whole list, so an earlier run's rows go first.
                listItems.clear();
                // Example: i = 0 to 6 add Adventure through Children as rows 0 to 6. At i = 7 the
                // app entry becomes row 7, and Classics (antiquity) becomes row 8. The 50 genres
                // give 51 rows in all.
                for (int i = 0; i < arrayTitle.size(); i++) {
                    // The radio app entry is inserted before the eighth genre
                    if (i == 7) {
                        listItems.add(new RecyclerItem("Radio Online (app)", "https://play.google.com/store/apps/details?id=org.radio.app"));
                    }
                    try {
                        listItems.add(new RecyclerItem(arrayTitle.get(i), arrayHrev.get(i)));
                    } catch (Exception er) {
                        listItems.add(new RecyclerItem(arrayTitle.get(i + 1), arrayHrev.get(i + 1)));
                        i++;
                    }
                }
                // The adapter receives the whole list.
                if (mAdapter != null) {
                    mAdapter.setSample(listItems);
                }
            }
        }


        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the indicator is visible while the
            // lists are filled.
            if (gifImageView != null) {
                gifImageView.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }
    }

}
