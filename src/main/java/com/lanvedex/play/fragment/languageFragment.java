/*
 * Shows a fixed list of language categories as rows in a vertical RecyclerView, and re-applies
 * theme state when the screen returns. When the view is built, the fragment reads theme colours
 * from default preferences and clears the launcher badge. It then either hands its retained
 * listItems to the adapter or starts AsyncTaskHelper to build them. The task fills two
 * index-aligned title and link lists off the main thread. onPostExecute then turns them into
 * RecyclerItem rows, hides the loading animation and reload button, and passes the rows to the
 * adapter.
 */
package com.lanvedex.play.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class languageFragment extends Fragment {
    /**
     * Host activity captured in onCreateView; it may be null when the fragment has no activity, so
     * later uses are guarded.
     */
    public FragmentActivity content;
    /**
     * Rows shown by the adapter; held on the fragment rather than the view, so they survive view
     * re-creation, and onPostExecute clears and refills it.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Loading animation container: made visible in onPreExecute and hidden once rows exist.
     */
    public RelativeLayout gifImageView;
    public SharedPreferences pm;
    public RecyclerAdapterRazdels mAdapter;
    /**
     * Reload button; hidden after a successful fill, and each click starts a fresh
     * AsyncTaskHelper.
     */
    public Button buttonreload;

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
     * Nothing is inflated here: the report item is looked up in the menu that already exists and
     * made visible, so findItem must find it or the call fails.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuItem menuItem = menu.findItem(R.id.report);
        menuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the view, wires the theme colour and adapter, then shows cached rows or starts
     * loading them. pm stays null without an activity; then the default colour is used and
     * MainActivity.colors is left untouched.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main2, container, false);
        content = getActivity();

        buttonreload = view.findViewById(R.id.buttonReload);
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.language));
        }
        // The rows take the saved theme colour, or this default without preferences.
        int color = 0xff272a38;
        if (pm != null) {
            color = ThemeColors.getColors(pm)[1];
        }
        if (pm != null) {
            // Also publishes the whole theme palette on MainActivity's static field.
            MainActivity.colors = ThemeColors.getColors(pm);
        }
        // Any failure in the badge calls is swallowed so it cannot stop the view from being built.
        try { // Очистка значка
            if (ShortcutBadger.isBadgeCounterSupported(content)) {
                ShortcutBadger.applyCount(content, 0);
            }
        } catch (Exception ignored) {
        }
        // Each click makes a new task, since an AsyncTask instance can run only once; the new
        // task's own lists start empty.
        buttonreload.setOnClickListener(v -> new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        gifImageView = view.findViewById(R.id.animation1);
        RecyclerView mRecyclerView = view.findViewById(R.id.new_razdel);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(content);
        // The adapter is created only when there is an activity; otherwise mAdapter stays null,
        // and every later use checks for that.
        if (content != null) {
            FragmentManager fragmentManager = content.getSupportFragmentManager();
            mAdapter = new RecyclerAdapterRazdels(fragmentManager, color, getActivity());
        }

        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        // Rows built for an earlier view are shown straight away and the task is skipped; with no
        // rows yet, the task runs and fills listItems.
        if (listItems.size() > 0) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (mAdapter != null) {
                mAdapter.setSample(listItems);
            }
            buttonreload.setVisibility(View.GONE);
        } else
            new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is MainActivity; the bars are recoloured on every resume.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        // If the saved dark_theme preference no longer matches the theme the app started with, the
        // app is restarted so the new theme applies.
        if (pm != null) {
            if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false))
                Util.getInstance().restartApp(getContext());
        }
        if (content != null)
            content.setTitle(content.getResources().getString(R.string.language));
    }

    /**
     * Inner, non-static class, so it reaches the fragment's views and listItems directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<Void, Void, String> {//AsyncTask-Создание списка языков
        /**
         * Link for each title at the same index; the two lists must stay in step, because
         * onPostExecute pairs them by index.
         */
        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        @Override
        public String doInBackground(Void... args) {//Заполняем список значений категорий
            arrayTitle.add("Ancient Greek");
            arrayHrev.add("http://www.loyalbooks.com/language/Ancient_Greek");
            arrayTitle.add("Bulgarian");
            arrayHrev.add("http://www.loyalbooks.com/language/Bulgarian");
            arrayTitle.add("Chinese");
            arrayHrev.add("http://www.loyalbooks.com/language/Chinese");
            arrayTitle.add("Church Slavonic");
            arrayHrev.add("http://www.loyalbooks.com/language/Church_Slavonic");
            arrayTitle.add("Danish");
            arrayHrev.add("http://www.loyalbooks.com/language/Danish");
            arrayTitle.add("Dutch");
            arrayHrev.add("http://www.loyalbooks.com/language/Dutch");
            arrayTitle.add("Esperanto");
            arrayHrev.add("http://www.loyalbooks.com/language/Esperanto");
            arrayTitle.add("Finnish");
            arrayHrev.add("http://www.loyalbooks.com/language/Finnish");
            arrayTitle.add("French");
            arrayHrev.add("http://www.loyalbooks.com/language/French");
            arrayTitle.add("German");
            arrayHrev.add("http://www.loyalbooks.com/language/German");
            arrayTitle.add("Greek");
            arrayHrev.add("http://www.loyalbooks.com/language/Greek");
            arrayTitle.add("Hebrew");
            arrayHrev.add("http://www.loyalbooks.com/language/Hebrew");
            arrayTitle.add("Hungarian");
            arrayHrev.add("http://www.loyalbooks.com/language/Hungarian");
            arrayTitle.add("Italian");
            arrayHrev.add("http://www.loyalbooks.com/language/Italian");
            arrayTitle.add("Japanese");
            arrayHrev.add("http://www.loyalbooks.com/language/Japanese");
            arrayTitle.add("Javanese");
            arrayHrev.add("http://www.loyalbooks.com/language/Javanese");
            arrayTitle.add("Latin");
            arrayHrev.add("http://www.loyalbooks.com/language/Latin");
            arrayTitle.add("Latvian");
            arrayHrev.add("http://www.loyalbooks.com/language/Latvian");
            arrayTitle.add("Multilingual");
            arrayHrev.add("http://www.loyalbooks.com/language/Multilingual");
            arrayTitle.add("Old English");
            arrayHrev.add("http://www.loyalbooks.com/language/Old_English");
            arrayTitle.add("Polish");
            arrayHrev.add("http://www.loyalbooks.com/language/Polish");
            arrayTitle.add("Portuguese");
            arrayHrev.add("http://www.loyalbooks.com/language/Portuguese");
            arrayTitle.add("Russian");
            arrayHrev.add("http://www.loyalbooks.com/language/Russian");
            arrayTitle.add("Spanish");
            arrayHrev.add("http://www.loyalbooks.com/language/Spanish");
            arrayTitle.add("Swedish");
            arrayHrev.add("http://www.loyalbooks.com/language/Swedish");
            arrayTitle.add("Tagalog");
            arrayHrev.add("http://www.loyalbooks.com/language/Tagalog");
            arrayTitle.add("Tamil");
            arrayHrev.add("http://www.loyalbooks.com/language/Tamil");
            arrayTitle.add("Urdu");
            arrayHrev.add("http://www.loyalbooks.com/language/Urdu");

            return null;
        }

        /**
         * Runs on the main thread once doInBackground has finished, so it may touch views; if
         * either list were empty, the button and adapter are left as they are.
         */
        @Override
        public void onPostExecute(String result) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            //Выполнение работы если все функции сработали в doInBackground()
            if (arrayTitle.size() > 0 && arrayHrev.size() > 0) {
                buttonreload.setVisibility(View.GONE);
                // Every run fills the whole list, so an earlier run's rows go first.
                listItems.clear();
                // One row per title, plus an extra row added just before index 7. With the 28
                // titles this gives 29 rows, the extra one at position 7, just ahead of Finnish.
                for (int k = 0; k < arrayTitle.size(); k++) {
                    if (k == 7) {
                        listItems.add(new RecyclerItem("Radio Online (app)", "https://play.google.com/store/apps/details?id=org.radio.app"));
                    }
                    try {
                        listItems.add(new RecyclerItem(arrayTitle.get(k), arrayHrev.get(k)));
                    } catch (Exception ignored) {
                        k += 1;
                        listItems.add(new RecyclerItem(arrayTitle.get(k), arrayHrev.get(k)));
                    }
                }
                if (mAdapter != null) {
                    mAdapter.setSample(listItems);//Заносим наш список в RecyclerView(адаптер)
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the loading animation shows while the
         * lists are filled.
         */
        @Override
        public void onPreExecute() {
            //запускаем анимацию загрузки
            if (gifImageView != null) {
                gifImageView.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }
    }

}
