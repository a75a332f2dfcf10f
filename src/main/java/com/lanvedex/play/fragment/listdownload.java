/*
 * Shows downloaded audio files as a list built from the download tracker's states. The list can
 * hand files back to toggleDownload one at a time, by book or all at once, and a row can open a
 * saved book in the player. onCreateView fills songList from each tracked download whose request
 * data holds a title and groups those titles into songListBook by the text before the last "(". It
 * also loads saved book records from a Realm file in the background into savedBooks. The adapter
 * shows songList or songListBook, as the show flag and the Books/Files button choose, and the two
 * AsyncTasks call toggleDownload for a batch off the main thread, then update the fields and the
 * adapter in onPostExecute. The fields outlive the view, so a later onCreateView reuses songList
 * and savedBooks instead of reading them again.
 */
package com.lanvedex.play.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerItem;
import com.lanvedex.play.helper.DownloadTracker;
import com.lanvedex.play.model.Song;
import com.lanvedex.play.model.book;
import com.lanvedex.play.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.InterstitialAd;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class listdownload extends Fragment {



    /**
     * Taken from MainApp in onCreateView; stays null when getActivity returned null there.
     */
    public DownloadTracker downloadTracker;
    public SharedPreferences sharedPreferences;
    public ProgressBar progressBar;
    /**
     * The lintops layout; shown once there are files and hidden again after downloadAll has handed
     * them all off or downloadAll1 leaves none.
     */
    public LinearLayout linearLayout;
    /**
     * Read from MainActivity in onCreateView; stays null if the cast or call fails, and selectHref
     * then shows no ad.
     */
    public InterstitialAd mInterstitialAd;

    /**
     * The activity's support fragment manager, which selectHref uses to swap in the player.
     */
    public FragmentManager fragmentManager;
    public FragmentActivity content;
    public RealmConfiguration myConfig;
    public Button showbook;
    public RecylerAdapterDownload mAdapter;
    /**
     * One Song per tracked download, with the title decoded from its request data and the URL as
     * text. The adapter may hold this same list object, so removals here change the rows shown.
     */
    public ArrayList<Song> songList = new ArrayList<>();
    /**
     * One Song per book name, carrying the URL of the first file grouped under that name; shown
     * instead of songList in Books mode.
     */
    public ArrayList<Song> songListBook = new ArrayList<>();
    /**
     * Read from resources in onCreateView and set as the activity title again on each onResume.
     */
    public  String titleList ="";

    public final List<RecyclerItem> savedBooks = new ArrayList<>();
    /**
     * True while the adapter shows songListBook (Books mode), false while it shows songList.
     */
    public boolean show =false;




    /**
     * Opens the player for one saved book: it shows the interstitial first when one is loaded,
     * packs the book data into arguments under fixed keys, and swaps AudioPlayerTestNew into
     * R.id.fragment_first. The back stack entry lets Back return to this list, and
     * commitAllowingStateLoss avoids the exception a plain commit throws once the activity state
     * is saved.
     */
    @SuppressLint("InflateParams")
    private void selectHref(String autor1Url, String href, String title, String autor, String kratkoe, String urlimage) {

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("bookseria", false);
        bundle.putString("razdel", "PlayBook");
        bundle.putString("href", href);
        bundle.putString("title", title);
        bundle.putString("kratkoe", kratkoe);
        bundle.putString("autor", autor);
        bundle.putString("urlimage", urlimage);
        bundle.putString("autor1Url", autor1Url);

        Fragment fragment = new AudioPlayerTestNew();
        fragment.setArguments(bundle);


        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first, fragment, "booksPlayer")
                .addToBackStack("booksPlayer_new")
                .commitAllowingStateLoss();
    }


    /**
     * Turns on the options menu callback so onCreateOptionsMenu runs for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Nothing is inflated here, so the report item must already be in the menu passed in; this
        // fragment only makes it visible.
        menu.findItem(R.id.report).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);

    }


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        // All activity-based setup below is skipped when the fragment has no activity, leaving
        // those fields null.
        content = getActivity();
        if (content != null) {
            try {
                mInterstitialAd = ((MainActivity) content).getmInterstitialAd();
            } catch (Exception e) {

            }
            titleList = content.getResources().getString(R.string.spisDownload);
            try {
                content.setTitle(titleList);
            } catch (Exception ignored) {

            }

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(content);
            downloadTracker = ((MainApp) content.getApplication()).getDownloadTracker();
            // Starts BookDownloadService with its INIT action each time the view is built.
            content.startService(new Intent(content, BookDownloadService.class)
                    .setAction("com.google.android.exoplayer.downloadService.action.INIT"));
            fragmentManager = content.getSupportFragmentManager();

        }




        // Defines the xml file for the fragment
        View rootView = inflater.inflate(R.layout.fragment_listdownload, container, false);

        final RecyclerView recyclerView = rootView.findViewById(R.id.listdownload);


        // RealmConfiguration.Builder fails if Realm has not been initialised, so the fallback
        // calls Realm.init with the activity and builds again. If that also fails, myConfig stays
        // null.
        try {
            myConfig = new RealmConfiguration.Builder()
                    .name("read_list_news.realm")
                    .build();
        } catch (Exception e) {
            Crashlytics.logException(e);
            try {
                Realm.init(content);

                myConfig = new RealmConfiguration.Builder()
                        .name("read_list_news.realm")
                        .build();
            } catch (Exception inside) {
                Crashlytics.logException(inside);
            }

        }

        showbook = rootView.findViewById(R.id.buttonShowBook);
        // Does nothing while songListBook is empty. In Files mode a press switches the adapter to
        // songListBook; in Books mode it switches back only when songList still has files. The
        // label set on each switch names the mode the next press goes to.
        showbook.setOnClickListener(clicked -> {

            if (!songListBook.isEmpty()) {

                if (!show ){
                    showbook.setText("Files");

                    show =true;
                    mAdapter.setBook(true);
                    mAdapter.setSampleGroups(songListBook);
                }else {
                    if (!songList.isEmpty()) {
                        showbook.setText("Books");
                        show = false;
                        mAdapter.setBook(false);
                        mAdapter.setSampleGroups(songList);
                    }
                }
            }


        });

        linearLayout = rootView.findViewById(R.id.lintops);

        progressBar = rootView.findViewById(R.id.progressBar4);

        Button deleteall = rootView.findViewById(R.id.buttonRemoveAll2);
        // Hands every listed file to downloadAll at once; skipped with no tracker or an empty
        // list, so no empty task starts.
        deleteall.setOnClickListener(clicked -> {

            if (downloadTracker != null) {

                if (songList.size() > 0) {
                    new downloadAll(songList).execute();
                }
            }

        });


        recyclerView.setLayoutManager(new LinearLayoutManager(content));
        recyclerView.setHasFixedSize(true);

        // A new adapter is made on each onCreateView, so it starts with no saved books and no
        // rows; the code below feeds it from the fields.
        this.mAdapter = new RecylerAdapterDownload();
        recyclerView.setAdapter(mAdapter);



        // savedBooks and songList are fields, so they outlive the view when the fragment comes
        // back from the back stack. Loading only when they are empty keeps a second onCreateView
        // from adding every entry again.
        if (savedBooks.size() == 0) {

            try {

                // If myConfig stayed null because both builds failed, getInstance fails here and
                // the outer catch logs it.
                final Realm realm = Realm.getInstance(myConfig);

                try {

                    // The transaction body runs on a Realm background thread and fills savedBooks
                    // there. The success and error callbacks run back on the thread that opened
                    // the realm. The realm is closed in the callbacks rather than after this call
                    // because the async transaction still needs it open.
                    realm.executeTransactionAsync(bgRealm -> {

                        // An empty realm leaves savedBooks empty, so the success callback hands
                        // the adapter an empty list and row title clicks open nothing.
                        if (!bgRealm.isEmpty()) {


                            RealmResults<book> results = bgRealm.where(book.class).findAll();
                            int resultssize = results.size();

                            // newest saved books first
                            for (int i = 1; i <= resultssize; i++) {

                                // With 3 results, i runs from 1 to 3 and reads indexes 2, 1, 0.
                                book punkt = results.get(resultssize - i);
                                if (punkt != null) {

                                    try {
                                        savedBooks.add(new RecyclerItem(punkt.getAutor1Href(), punkt.getAutor1(), punkt.getKratkoeOpisanie(), punkt.getUrlImage(),
                                                punkt.getUrlBook(), punkt.getTitleBook()));
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }

                            }

                        }


                    }, () -> {
                        // Gives the adapter the filled list; until this runs, row title clicks
                        // find no saved book to open.
                        mAdapter.setListItems(savedBooks);
                        if (!realm.isClosed()) {
                            realm.close();
                        }

                    }, error -> {
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }


        }


        recyclerView.setAdapter(mAdapter);

        // songList is non-empty here only when the fragment is shown again with its fields kept,
        // so the tracker is not read a second time and the rows reuse the old list.
        if (songList.size() > 0) {

            mAdapter.setSampleGroups(songList);

            if (linearLayout.getVisibility() == View.GONE) {
                linearLayout.setVisibility(View.VISIBLE);
            }

            // The adapter is new, so it needs savedBooks again; the Realm load above was skipped
            // because savedBooks was already filled.
            if (savedBooks.size() > 0) {
                mAdapter.setListItems(savedBooks);
            }
        } else {

            if (downloadTracker != null) {
                if (downloadTracker.getTrackedDownloadStates() != null) {

                    if (downloadTracker.getTrackedDownloadStates().size() > 0) {

                        // Each tracked download becomes a Song only if its request data decodes to
                        // a non-empty UTF-8 title; entries without data are left out of the list.
                        for (Map.Entry<Uri, Download> entry : downloadTracker.getTrackedDownloadStates().entrySet()) {


                            Uri uri = entry.getKey();
                            String reason = "";
                            byte[] bytedata = entry.getValue().request.data;
                            if (bytedata != null) {
                                if (bytedata.length > 0) {
                                    reason = Util.fromUtf8Bytes(bytedata);
                                }
                            }
                            if (!TextUtils.isEmpty(reason)) {
                                songList.add(new Song(reason, uri.toString()));
                            }

                        }

                    }
                }
            }

            if (songList.size() > 0) {


                // group file titles into books by the text before the last "("
                String title_str;
                String newtitle = "";
                // Worked example with titles "A (1)", "A (2)", "B (1)": the first adds book "A"
                // and sets newtitle to "A"; "A (2)" contains "A", so continue skips it without
                // changing newtitle; "B (1)" does not, no book "B" exists yet, so "B" is added and
                // newtitle becomes "B".
                for (Song model : songList) {
                    title_str = model.getTitle();

                    // The book name is the trimmed text before the last "(", so "Some Book
                    // (Part 2)" gives "Some Book". A title with no "(" is its own book name.
                    String result = title_str.lastIndexOf("(") < 0 ? title_str : title_str.substring(0, title_str.lastIndexOf("("));
                    String bookName = result.trim();


                    // Only the first non-empty title gets here, since newtitle is still empty;
                    // that title always starts a book.
                    if (newtitle.isEmpty() && !TextUtils.isEmpty(title_str)) {

                        try {
                            songListBook.add(new Song(bookName, model.getUrlBook()));

                        } catch (Exception e) {
                            //
                        }
                    } else {

                        // A title containing the previous book name counts as part of that book.
                        // Otherwise the name is added only if no book of that name exists, so with
                        // "A (1)", "B (1)", "A (2)" the third file adds no second "A".
                        if (!TextUtils.isEmpty(newtitle) && !TextUtils.isEmpty(title_str) && !title_str.contains(newtitle)) {
                            try {

                                boolean typenew = true;
                                if (!songListBook.isEmpty()) {

                                    for (Song words : songListBook) {


                                        if (!bookName.isEmpty() && !TextUtils.isEmpty(words.getTitle()) && words.getTitle().equals(bookName)) {

                                            typenew = false;
                                            break;

                                        }

                                    }
                                }

                                if (typenew) {
                                    songListBook.add(new Song(bookName, model.getUrlBook()));
                                }


                            } catch (Exception e) {
                                //
                            }

                        } else {
                            // continue also skips the newtitle update below, so later titles are
                            // still compared with the last book name that was set.
                            continue;
                        }
                    }
                    newtitle = bookName;
                }


                // With no book names the Books/Files button is hidden, as it would have nothing to
                // switch to.
                if (songListBook.isEmpty()) {
                    showbook.setVisibility(View.GONE);
                }

                mAdapter.setSampleGroups(songList);

                if (linearLayout.getVisibility() == View.GONE) {
                    linearLayout.setVisibility(View.VISIBLE);
                }

            }

        }


        // Hides the progress bar once the list is set up.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        return rootView;

    }


    @Override public void onResume() {
        super.onResume();

        if (content != null) {
            content.setTitle(titleList);
        }

        // The cast assumes the host activity is MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.setColorToBars();

        // restart the app when the theme setting no longer matches the running theme
        if (sharedPreferences != null) {
            if (MainActivity.darkTheme != sharedPreferences.getBoolean("dark_theme", false)) {
                com.lanvedex.play.helper.Util.getInstance().restartApp(getContext());
            }
        }

    }

    /**
     * Hands a snapshot of the listed files to toggleDownload off the main thread, then clears
     * songList and hides the top bar. The copy made in the constructor means row removals on the
     * UI thread during the loop do not change what the loop iterates.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadAll extends AsyncTask<Void, Void, Void> {
        public ArrayList<Song> songs;


        public downloadAll(ArrayList<Song> allSongs) {
            this.songs = new ArrayList<>(allSongs);
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {


                Uri uri;
                for (final Song song : songs) {

                    uri = Uri.parse(song.getUrlBook());

                    if (uri != null) {
                        if (downloadTracker != null) {

                            try {
                                // Waits 100 ms before each toggle, so for n files the loop takes
                                // at least n times 100 ms.
                                Thread.sleep(100);
                            } catch (Exception ignore) {

                            }
                            downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");


                        }
                    }


                }


            } catch (Exception ignore) {

            }

            // Reached also after an exception stopped the loop early; onPostExecute then clears
            // songList however many files were handed off.
            return null;

        }

        @Override
        public void onPostExecute(Void result) {


            // setSampleGroups with the emptied list also hides the progress bar shown in
            // onPreExecute; with no adapter the bar stays visible.
            if (mAdapter != null) {
                if (songList.size() > 0) {
                    songList.clear();
                }

                try {
                    mAdapter.setSampleGroups(songList);
                } catch (Exception ignore) {


                }
            }

            linearLayout.setVisibility(View.GONE);



            super.onPostExecute(result);

        }

        @Override
        public void onPreExecute() {
            // Shown while the files are handed off; setSampleGroups hides it again in
            // onPostExecute.
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            super.onPreExecute();
        }


    }

    /**
     * Handles removal of one book in Books mode: every file whose URL starts with the book's
     * folder prefix goes to toggleDownload, and the rest are kept in songnew. onPostExecute then
     * makes songnew the new songList and rebuilds songListBook from it.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadAll1 extends AsyncTask<Void, Void, Void> {
        public ArrayList<Song> songs;
        public ArrayList<Song> songnew;
        public String url;



        public downloadAll1(ArrayList<Song> allSongs, String url) {

            // A copy of songList, so the background loop reads a fixed snapshot.
            this.songs = new ArrayList<>(allSongs);
            this.songnew = new ArrayList<>();
            this.url = url;
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {


                String urlbook ;

                Uri uri;
                for (final Song song : songs) {

                    urlbook = song.getUrlBook();
                    // Example: with url "a/b", "a/b/01.mp3" starts with it and is toggled, while
                    // "a/c/01.mp3" is kept in songnew. Files are also kept when the prefix is
                    // empty or there is no tracker.
                    if (!TextUtils.isEmpty(urlbook) && !TextUtils.isEmpty(url) && urlbook.startsWith(url)
                            && downloadTracker != null) {

                        uri =  Uri.parse(song.getUrlBook());
                        if (uri != null) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignore) {

                            }
                            downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");


                        }

                    } else {
                        songnew.add(song);
                    }


                }


            } catch (Exception ignore) {

            }

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            // The click removed the book's row; the files left are songnew, so "Files" and
            // "remove all" go on from them.
            songList = songnew;

            // With no files left the top bar is hidden and songListBook keeps its old contents;
            // the adapter below gets the empty songnew in either mode.
            if (songnew.isEmpty()) {
                linearLayout.setVisibility(View.GONE);
               } else {
                // Built fresh so that books whose files are all gone drop out; the grouping below
                // works as in onCreateView.
                songListBook = new ArrayList<>();

                // group file titles into books by the text before the last "("
                String title_str;
                String newtitle = "";
                for (Song model : songnew) {
                    title_str = model.getTitle();

                    String titleResult = title_str.lastIndexOf("(") < 0 ? title_str : title_str.substring(0, title_str.lastIndexOf("("));
                    String bookName = titleResult.trim();


                    if (newtitle.isEmpty() && !TextUtils.isEmpty(title_str)) {

                        try {
                            songListBook.add(new Song(bookName, model.getUrlBook()));

                        } catch (Exception e) {
                            //
                        }
                    } else {

                        if (!TextUtils.isEmpty(newtitle) && !TextUtils.isEmpty(title_str) && !title_str.contains(newtitle)) {
                            try {

                                boolean typenew = true;
                                if (!songListBook.isEmpty()) {

                                    for (Song words : songListBook) {


                                        if (!bookName.isEmpty() && !TextUtils.isEmpty(words.getTitle()) && words.getTitle().equals(bookName)) {

                                            typenew = false;
                                            break;

                                        }

                                    }
                                }

                                if (typenew) {
                                    songListBook.add(new Song(bookName, model.getUrlBook()));
                                }


                            } catch (Exception e) {
                                //
                            }

                        } else {
                            continue;
                        }
                    }
                    newtitle = bookName;
                }


                if (songListBook.isEmpty()) {
                    showbook.setVisibility(View.GONE);
                }



            }

            // Books mode shows the books left, Files mode the files left.
            if (mAdapter != null) {
                try {
                    mAdapter.setSampleGroups(show && !songnew.isEmpty() ? songListBook : songnew);
                } catch (Exception ignore) {


                }
            }


            super.onPostExecute(result);

        }

        @Override
        public void onPreExecute() {
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            super.onPreExecute();
        }


    }

        // the adapter class.
    private final class RecylerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rows shown; setSampleGroups stores whatever list is passed without copying, so this is
         * the same object as songList or songListBook.
         */
        public ArrayList<Song> listItems = new ArrayList<>();
        /**
         * Chooses which click handler the download button gets at bind time: false for single
         * files, true for whole books.
         */
        public boolean bookshow = false;

        /**
         * Saved books from Realm, searched by the row title click; empty until setListItems is
         * called.
         */
        public List<RecyclerItem> list = new ArrayList<>();

        // Creates a new view for a recycler view item.
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_list_item, parent, false);

            return new UserViewHolder(view);
        }

        // Returns the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // A null list counts as no rows.
            if (listItems == null) {
                return 0;
            } else
                return listItems.size();

        }

        // Called by RecyclerView to display the data for a specific position.
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof UserViewHolder) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;

                try {

                    // An out-of-range position throws here and the catch below logs it, leaving
                    // the row unbound.
                    final Song song = listItems.get(position);

                    String title = song.getTitle();

                    userViewHolder.txtTitle.setText(title);
                    userViewHolder.txtTitle.setFocusable(false);
                    userViewHolder.txtTitle.setTag(song);

                    // Opens the first saved book whose title appears inside this row's title, for
                    // example row "Some Book (Part 2)" matches saved "Some Book"; with no match
                    // the click does nothing.
                    userViewHolder.txtTitle.setOnClickListener(view -> {

                        if (list != null) {
                            if (list.size() > 0) {
                                for (RecyclerItem punkt : list) {
                                    if (punkt != null) {
                                        if (punkt.getTitle() != null && !punkt.getTitle().isEmpty()) {
                                            if (song.getTitle().contains(punkt.getTitle())) {
                                                try {
                                                    selectHref(punkt.getAutor1Href(), punkt.getUrl(), punkt.getTitle(), punkt.getAutor1(), punkt.getKratkoe(), punkt.getUrlImage());
                                                } catch (Exception ignore) {

                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    });


                    userViewHolder.downloadButton.setFocusable(false);
                    userViewHolder.downloadButton.setTag(song);
                    if (!bookshow) {
                        // Hands this one file to toggleDownload and removes its row. In Files mode
                        // the adapter is given songList itself, so removing from songList removes
                        // the row's data. position is the value captured at bind time;
                        // notifyItemRangeChanged rebinds the rows from there on so their listeners
                        // capture their new positions.
                        userViewHolder.downloadButton.setOnClickListener(view -> {
                            String url = "";

                            try {

                                url = song.getUrlBook();
                            } catch (Exception ignore) {

                            }
                            Uri uri = Uri.parse(url);

                            downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");

                            try {
                                songList.remove(position);
                            } catch (Exception ignore) {

                            }
                            try {
                                notifyItemRemoved(position);
                            } catch (Exception ignore) {

                            }
                            try {
                                notifyItemRangeChanged(position, listItems.size());
                            } catch (Exception ignore) {

                            }


                        });
                    } else {
                        // Removes a whole book: the prefix is the book URL up to its last "/", so
                        // "a/b/01.mp3" gives "a/b", and downloadAll1 toggles every file in
                        // songList under it. The book's row is removed from listItems, which in
                        // Books mode is songListBook.
                        userViewHolder.downloadButton.setOnClickListener(view -> {
                            String urlfull, url;
                            urlfull = song.getUrlBook();
                            if (!TextUtils.isEmpty(urlfull)) {

                                try {
                                    // With no "/" lastIndexOf gives -1, substring throws, and the
                                    // whole URL is used as the prefix.
                                    url = urlfull.substring(0, urlfull.lastIndexOf("/"));
                                } catch (Exception e) {
                                    url = urlfull;
                                }
                                
                                if (!TextUtils.isEmpty(url)) {
                                    new downloadAll1(songList, url).execute();
                                }

                            }
                            try {
                                 listItems.remove(position);
                            } catch (Exception ignore) {

                            }
                            try {
                                 notifyItemRemoved(position);
                            } catch (Exception ignore) {

                            }
                            try {
                                 notifyItemRangeChanged(position, listItems.size());
                            } catch (Exception ignore) {

                            }
                           
                        });
                    }

                    // The state code from isDownloaded picks tint and icon: code 1 gets one tint
                    // and every other code the other; codes 2 and 3 each have their own icon, and
                    // any other code shows the download icon. Without a tracker the row is drawn
                    // as code 1.
                    int downloadState = 1;
                    if (downloadTracker != null) {
                        Uri uri = Uri.parse(song.getUrlBook());
                        downloadState = downloadTracker.isDownloaded(uri);
                    }

                    userViewHolder.downloadButton.setColorFilter((downloadState != 1) ? 0xFF42A5F5 : 0xFFBDBDBD);

                    int downloadIconId = R.drawable.ic_download;
                    if (downloadState == 2) {
                        downloadIconId = R.drawable.ic_action_remove_list;
                    } else if (downloadState == 3) {
                        downloadIconId = R.drawable.ic_stat_downerr;
                    }
                    userViewHolder.downloadButton.setImageResource(downloadIconId);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            }

        }

        // Redraw the data again and again even we have already loaded.
        public void setSampleGroups(ArrayList<Song> data) {
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Stores the list itself, so later changes to that list show up on the next redraw.
            this.listItems = data;
            notifyDataSetChanged();

        }

        public void setListItems(List<RecyclerItem> data) {

            // Stores the reference; savedBooks is filled before the Realm success callback passes
            // it here.
            this.list = data;

        }


        public void setBook(boolean bookshow) {

            // Takes effect only at the next bind, so callers set it before setSampleGroups, whose
            // notifyDataSetChanged rebinds every row.
            this.bookshow = bookshow;

        }




        /**
         * Holds the title text and download button of one sample_list_item row, looked up once
         * when the row view is made.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {

            public final TextView txtTitle;

            public final ImageButton downloadButton;

            public UserViewHolder(View v) {
                super(v);

                this.txtTitle = v.findViewById(R.id.sample_title);
                this.downloadButton = v.findViewById(R.id.download_button);
            }
        }
    }


}
