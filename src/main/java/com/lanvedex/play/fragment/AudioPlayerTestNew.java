/*
 * Shows one book. It reads its arguments and scrapes the author, title, cover and chapter links in
 * the background, then fills the chapter spinner, seek bar, favourite box, bookmarks and download
 * button. Playback state comes from the shared PlaylistManager and from "PlayOrPause" broadcasts;
 * the receiver, the half-second refresh loop and the download listener are active only between
 * onResume and onPause. Most actions check isLoaded first: while the manager holds another book,
 * play hands this book over, and progress comes from SharedPreferences keys prefixed with href. On
 * load the book row is written to one Realm file, and ticking favourite writes it to another.
 */
package com.lanvedex.play.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.lanvedex.play.MainActivity;
import com.lanvedex.play.MainApp;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerAdapterNotes;
import com.lanvedex.play.adapter.RecyclerItemNote;
import com.lanvedex.play.data.MediaItem;
import com.lanvedex.play.data.Samples;
import com.lanvedex.play.helper.DownloadTracker;
import com.lanvedex.play.helper.Navigator;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.manager.PlaylistManager;
import com.lanvedex.play.model.Playsong;
import com.lanvedex.play.model.Song;
import com.lanvedex.play.model.book;
import com.lanvedex.play.service.MediaService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

/**
 * The book player. The book page is scraped as MediaService does it; playback itself runs in
 * MediaService, driven through the app's PlaylistManager. Every per-book preference key starts
 * with href, the book page URL.
 */
public class AudioPlayerTestNew extends Fragment implements DownloadTracker.Listener {

    /**
     * Set by a user's touch on the chapter list, so that only a user's pick restarts playback.
     */
    public boolean clikplayelist = false;
    /**
     * Index into songList of the chapter shown in the spinner; currentSong checks its range before
     * use.
     */
    public int selectedPosition = 0;
    public PlaylistManager playlistManager;
    /**
     * oldTitle is the book the manager holds, newTitle this screen's book.
     */
    public String oldTitle = "", newTitle = "";
    public String href, title, kratkoe, autor, urlimage, autor1Url, razdel;
    public boolean bookseria;
    /**
     * A fragment field, so it survives a recreated view, and onCreateView then reuses it instead
     * of scraping the page again.
     */
    public final ArrayList<Song> songList = new ArrayList<>();
    public final List<RecyclerItemNote> notes = new ArrayList<>();
    public SharedPreferences pm;
    public FragmentActivity content;
    public DownloadTracker downloadTracker;
    /**
     * True while the user drags the seek bar, so showProgress does not move the thumb under the
     * finger.
     */
    public boolean seeking = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TextView titleView, autorView, positionView, durationView;
    public ImageView cover;
    public Spinner chapters;
    public ImageButton playPause, download;
    public ProgressBar loading;
    public SeekBar seekBar;
    public CheckBox favorite;
    public RecyclerView bookmarks;

    /**
     * Redraws the progress and the download control twice a second while the screen is resumed.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            updateDownloadIcon();
            handler.postDelayed(this, 500);
        }
    };

    public final BroadcastReceiver playOrPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            if (status == null) {
                return;
            }
            // Refreshed before the switch, so isLoaded reflects the item the manager holds now.
            updateOldTitle();
            switch (status) {
                case "play":
                    showPlaying(true);
                    break;
                case "pause":
                case "stop":
                case "error":
                    showPlaying(false);
                    break;
                case "retrieving":
                case "preparing":
                case "seeking":
                    loading.setVisibility(View.VISIBLE);
                    break;
                case "itemchanged":
                    // The programmatic selection leaves clikplayelist false, so it only records
                    // the chapter.
                    if (isLoaded() && chapters.getCount() > playlistManager.getCurrentPosition()) {
                        chapters.setSelection(playlistManager.getCurrentPosition());
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            href = bundle.getString("href", "");
            title = bundle.getString("title", "");
            kratkoe = bundle.getString("kratkoe", "");
            autor = bundle.getString("autor", "");
            urlimage = bundle.getString("urlimage", "");
            autor1Url = bundle.getString("autor1Url", "");
            bookseria = bundle.getBoolean("bookseria", false);
            razdel = bundle.getString("razdel", "");
        }
        // Starts as the passed title; loadBook replaces it with the scraped title when there is
        // one.
        newTitle = title;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        content = getActivity();
        pm = PreferenceManager.getDefaultSharedPreferences(content);
        MainApp mainApp = (MainApp) content.getApplication();
        playlistManager = mainApp.getPlaylistManager();
        downloadTracker = mainApp.getDownloadTracker();
        // Must run before any isLoaded call below, because isLoaded compares oldTitle.
        updateOldTitle();

        titleView = view.findViewById(R.id.playerTitle);
        autorView = view.findViewById(R.id.playerAuthor);
        cover = view.findViewById(R.id.playerCover);
        chapters = view.findViewById(R.id.playerChapters);
        playPause = view.findViewById(R.id.playerPlayPause);
        loading = view.findViewById(R.id.playerLoading);
        download = view.findViewById(R.id.playerDownload);
        seekBar = view.findViewById(R.id.playerSeek);
        positionView = view.findViewById(R.id.playerPosition);
        durationView = view.findViewById(R.id.playerDuration);
        favorite = view.findViewById(R.id.playerFavorite);
        bookmarks = view.findViewById(R.id.playerBookmarks);
        ((TextView) view.findViewById(R.id.playerDescription)).setText(kratkoe);
        bookmarks.setLayoutManager(new LinearLayoutManager(content));

        chapters.setOnItemSelectedListener(new AudioPlayerSelectionListener(this));
        // Returns false so the spinner still handles the touch and opens its list; the listener
        // only sets the flag.
        chapters.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                clikplayelist = true;
            }
            return false;
        });
        playPause.setOnClickListener(v -> playOrPause());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user drags, only the label follows the thumb; the actual seek happens
                // when the drag stops.
                if (fromUser) {
                    positionView.setText(RecyclerAdapterNotes.formatMs(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (isLoaded()) {
                    // If another book is loaded the drag is dropped, and the next progress tick
                    // resets the bar.
                    playlistManager.invokeSeekEnded(seekBar.getProgress());
                }
            }
        });
        favorite.setChecked(pm.getInt(href + "_favorite", 0) != 0);
        // Attached after setChecked, so restoring the saved state does not write the Realm row
        // again.
        favorite.setOnCheckedChangeListener((buttonView, isChecked) -> setFavorite(isChecked));
        view.findViewById(R.id.playerAddBookmark).setOnClickListener(v -> addBookmark());
        view.findViewById(R.id.playerEqualizer).setOnClickListener(v -> openEqualizer());
        download.setOnClickListener(v -> {
            Song song = currentSong();
            if (song != null && downloadTracker != null) {
                // The download is named like "Book (Chapter 1)" and saved with the mp3 extension.
                downloadTracker.toggleDownload(newTitle + " (" + song.getTitle() + ")", Uri.parse(song.getUrlBook()), "mp3");
            }
        });

        titleView.setText(title);
        autorView.setText(autor);
        loadCover(urlimage);
        readNotes();
        if (songList.isEmpty()) {
            loadBook();
        } else {
            showChapters();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        content.setTitle(newTitle);
        ((MainActivity) content).setColorToBars();
        // The app restarts when the saved theme no longer matches the one the activity started
        // with.
        if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
        IntentFilter filter = new IntentFilter("PlayOrPause");
        // The broadcast comes from this app's own service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // this action.
            content.registerReceiver(playOrPauseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            content.registerReceiver(playOrPauseReceiver, filter);
        }
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
        }
        updateOldTitle();
        // Queried directly, because broadcasts sent while the screen was paused were never
        // received.
        showPlaying(isLoaded() && playlistManager.getAudioApi() != null && playlistManager.getAudioApi().isPlaying());
        // Starts the refresh loop; onPause removes it, so it stops posting.
        handler.post(progressUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // exception is swallowed.
        try {
            content.unregisterReceiver(playOrPauseReceiver);
        } catch (Exception ignored) {
        }
        if (downloadTracker != null) {
            downloadTracker.removeListener(this);
        }
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDownloadsChanged() {
        updateDownloadIcon();
    }

    public void updateOldTitle() {
        MediaItem current = playlistManager.getCurrentItem();
        // An empty string when the manager holds nothing.
        oldTitle = current != null ? current.getTitle() : "";
    }

    /**
     * True while the manager holds this book.
     */
    public boolean isLoaded() {
        return playlistManager.getCurrentItem() != null && oldTitle.equals(newTitle);
    }

    public Song currentSong() {
        // Null while no chapters are loaded or when the index is out of range.
        return selectedPosition >= 0 && selectedPosition < songList.size() ? songList.get(selectedPosition) : null;
    }

    /**
     * Reads author, title, cover and chapters off the main thread, as
     * MediaService.retrieveMediaAsyncBook does.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadBook() {
        loading.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Boolean>() {
            private final ArrayList<Song> songs = new ArrayList<>();
            // Start from the arguments, so a lookup that finds nothing keeps the passed author and
            // cover.
            private String bookAutor = autor, bookTitle = "", bookImage = urlimage;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Element body = Jsoup.parse(Navigator.getInstance(content).get(href.trim())).body();
                    Element textItemsAutor = body.select("font.book-author > a").first();
                    if (textItemsAutor != null && textItemsAutor.hasText()) {
                        bookAutor = textItemsAutor.text();
                    }
                    try {
                        // The chained call throws if there is no title block or it has no
                        // following sibling; then bookTitle stays empty and the passed title is
                        // kept.
                        bookTitle = body.select("div.s-title").first().nextElementSibling().text();
                    } catch (Exception e) {
                        bookTitle = "";
                    }
                    Element imageItems = body.select("img.cover").first();
                    if (imageItems != null) {
                        bookImage = MediaService.changeUrl(imageItems.attr("src"));
                    }
                    int i = 0;
                    // A missing chapter list makes first() null, and the outer catch logs it, so
                    // the result is false; otherwise each link becomes one Song in page order.
                    for (Element link : body.select("ul#book-play-ul").first().select("a")) {
                        songs.add(new Song(i, i + 1, MediaService.changeUrl(link.attr("href")), link.text(), bookAutor, bookImage));
                        i++;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return songs.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The fragment may have been detached while the task ran, and touching its views
                // then would fail.
                if (!isAdded()) {
                    return;
                }
                loading.setVisibility(View.GONE);
                if (!success) {
                    Toast toast = Toast.makeText(content, content.getResources().getString(R.string.error_inte), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        // The red text is best effort: getView may return null, so this runs
                        // inside try.
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setTextColor(Color.RED);
                    } catch (Exception e) {
                    }
                    toast.show();
                    return;
                }
                if (!bookTitle.isEmpty()) {
                    newTitle = bookTitle;
                }
                autor = bookAutor;
                urlimage = bookImage;
                // Added once only, because loadBook runs only when songList is empty.
                songList.addAll(songs);
                titleView.setText(newTitle);
                autorView.setText(autor);
                content.setTitle(newTitle);
                loadCover(urlimage);
                pm.edit().putString("lastreadinghttp", href).putString("lastreadingtitle", newTitle).apply();
                // Records the book in the reading-history Realm file, replacing any older row for
                // it.
                saveBook("read_list_news.realm", true);
                updateOldTitle();
                // Uses the playing chapter if this book is loaded, else the chapter index saved
                // earlier under href + "_songList".
                selectedPosition = isLoaded() ? playlistManager.getCurrentPosition() : pm.getInt(href + "_songList", 0);
                showChapters();
            }
        }.execute();
    }

    public void showChapters() {
        ArrayList<String> names = new ArrayList<>();
        for (Song song : songList) {
            names.add(song.getTitle());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(content, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chapters.setAdapter(adapter);
        // Guards against a saved index past the end of the list; a programmatic selection leaves
        // clikplayelist as it was.
        if (selectedPosition < songList.size()) {
            chapters.setSelection(selectedPosition);
        }
        showNotes();
        showProgress();
        updateDownloadIcon();
    }

    public void loadCover(String url) {
        try {
            // Glide shows default_album_art when loading fails; exceptions are logged, not thrown.
            Glide.with(this).load(url).apply(new RequestOptions().error(R.drawable.default_album_art)).into(cover);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Saves the book with one Playsong per chapter, replacing an earlier row of the same book;
     * with add false it only removes that row.
     */
    public void saveBook(String fileName, boolean add) {
        // The row is built on the UI thread from the fields and copied into Realm inside the
        // background transaction.
        final book row = new book();
        row.setTitleBook(newTitle);
        row.setUrlBook(href);
        row.setUrlImage(urlimage);
        row.setKratkoeOpisanie(kratkoe);
        row.setAutor1(autor);
        row.setAutor1Href(autor1Url);
        RealmList<Playsong> chapterList = new RealmList<>();
        for (Song song : songList) {
            Playsong playsong = new Playsong();
            playsong.setTitle(song.getTitle());
            playsong.setUrl(song.getUrlBook());
            chapterList.add(playsong);
        }
        row.realmSet$realmList(chapterList);
        try {
            // Each call opens its own Realm instance, which both the success and the error
            // callback close.
            final Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name(fileName).build());
            realm.executeTransactionAsync(bg -> {
                // Delete then insert, keyed by urlBook, so this code leaves at most one row per
                // book.
                book old = bg.where(book.class).equalTo("urlBook", href).findFirst();
                if (old != null) {
                    old.deleteFromRealm();
                }
                if (add) {
                    bg.copyToRealm(row);
                }
            }, realm::close, error -> {
                Crashlytics.logException(error);
                realm.close();
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void playOrPause() {
        if (songList.isEmpty()) {
            return;
        }
        // When this book is loaded and paused, it seeks back by the rewind amount before toggling;
        // otherwise the whole book is handed over.
        if (isLoaded() && playlistManager.getAudioApi() != null) {
            if (!playlistManager.getAudioApi().isPlaying()) {
                // Example: paused at 65000 ms with backsec 5 resumes at 60000 ms.
                long position = rewind(playlistManager.getCurrentProgress().getPosition());
                playlistManager.invokeSeekEnded(position);
            }
            playlistManager.invokePausePlay();
        } else {
            handOver();
        }
    }

    /**
     * With the "playback" setting on, playback resumes "backsec" seconds before the pause.
     */
    public long rewind(long position) {
        if (pm.getBoolean("playback", false)) {
            // Never goes below 0: position 3000 with backsec 5 gives 0.
            return Math.max(0, position - pm.getInt("backsec", 1) * 1000L);
        }
        return position;
    }

    /**
     * Restarts only while this book is the loaded one; a forced start plays the selected chapter
     * from its beginning.
     */
    public void startPlayback(boolean forceStart) {
        if (!isLoaded()) {
            handOver();
        } else if (forceStart || playlistManager.getCurrentPosition() != selectedPosition) {
            playlistManager.setCurrentPosition(selectedPosition);
            playlistManager.play(0, false);
        }
    }

    /**
     * Hands this book to the manager as MediaService does for a browser client, after saving the
     * outgoing book's progress under its own folder.
     */
    public void handOver() {
        MediaItem current = playlistManager.getCurrentItem();
        if (current != null) {
            // The outgoing book's position, chapter and duration are saved as int milliseconds
            // under its own folder key before it is replaced.
            String bookfolder = current.getBookFolder();
            try {
                pm.edit().putInt(bookfolder + "_songPosit", (int) playlistManager.getCurrentProgress().getPosition())
                        .putInt(bookfolder + "_songList", playlistManager.getCurrentPosition())
                        .putInt(bookfolder + "_songDur", (int) playlistManager.getCurrentProgress().getDuration()).apply();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (playlistManager.getAudioApi() != null) {
                // Stopped before the playlist is replaced.
                playlistManager.getAudioApi().stop();
            }
        }
        List<MediaItem> items = new LinkedList<>();
        for (Song song : songList) {
            items.add(new MediaItem(new Samples.Sample(href, newTitle, song.getTitle(), song.getUrlBook(), song.getArtist(), song.getNumberBook(), song.getUrlImage(), songList.size())));
        }
        // Items and position are set before play, which starts the selected chapter at 0.
        playlistManager.setParameters(items, selectedPosition);
        playlistManager.setMediaItems(items);
        playlistManager.setId(MediaService.PLAYLIST_ID);
        playlistManager.setCurrentPosition(selectedPosition);
        playlistManager.play(0, false);
        // Saved progress is restored only for the saved chapter: saved chapter 3 at 120000 ms,
        // with chapter 3 selected, seeks to rewind(120000).
        int savedPosition = pm.getInt(href + "_songPosit", 0);
        if (selectedPosition == pm.getInt(href + "_songList", 0) && savedPosition > 0) {
            playlistManager.invokeSeekEnded(rewind(savedPosition));
        }
        // Set directly, so isLoaded is true at once and showNotes passes the manager on.
        oldTitle = newTitle;
        showNotes();
    }

    public void showPlaying(boolean playing) {
        loading.setVisibility(View.GONE);
        playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPause.setContentDescription(getString(playing ? R.string.player_pause : R.string.player_play));
    }

    /**
     * The live progress while this book is loaded, else the saved one of the saved chapter.
     */
    public void showProgress() {
        long position = 0, duration = 0;
        if (isLoaded()) {
            position = playlistManager.getCurrentProgress().getPosition();
            duration = playlistManager.getCurrentProgress().getDuration();
        } else if (selectedPosition == pm.getInt(href + "_songList", 0)) {
            position = pm.getInt(href + "_songPosit", 0);
            duration = pm.getInt(href + "_songDur", 0);
        }
        // The duration label is still updated while the user drags.
        if (!seeking) {
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) position);
            positionView.setText(RecyclerAdapterNotes.formatMs(position));
        }
        durationView.setText(RecyclerAdapterNotes.formatMs(duration));
    }

    /**
     * The same three icons and tints as the downloads screen.
     */
    public void updateDownloadIcon() {
        Song song = currentSong();
        // State 1 is used when there is no song or tracker; any state other than 1 is tinted blue.
        int downloadState = song != null && downloadTracker != null ? downloadTracker.isDownloaded(Uri.parse(song.getUrlBook())) : 1;
        download.setColorFilter((downloadState != 1) ? 0xFF42A5F5 : 0xFFBDBDBD);
        int downloadIconId = R.drawable.ic_download;
        // State 2 shows the remove icon, state 3 the error icon, and every other state the
        // download icon.
        if (downloadState == 2) {
            downloadIconId = R.drawable.ic_action_remove_list;
        } else if (downloadState == 3) {
            downloadIconId = R.drawable.ic_stat_downerr;
        }
        download.setImageResource(downloadIconId);
        // Records the icon shown in the view's tag.
        download.setTag(downloadIconId);
    }

    public void setFavorite(boolean isFavorite) {
        pm.edit().putInt(href + "_favorite", isFavorite ? 1 : 0).apply();
        // Ticking writes the book to the favourites Realm file; unticking deletes its row.
        saveBook("favorit_list_new.realm", isFavorite);
    }

    /**
     * Bookmarks are kept in "<href>_newnotes", one entry per line, in the form that
     * RecyclerAdapterNotes removes on delete.
     */
    public void readNotes() {
        notes.clear();
        // An empty preference splits into one empty entry, which fails the checks below and is
        // skipped.
        for (String entry : pm.getString(href + "_newnotes", "").split("\n")) {
            int chapter = entry.lastIndexOf("_*****_");
            // Example: "Ch_****_65000_*****_1" gives position 2 and chapter 13, so the title is
            // "Ch", the time 65000 and the chapter 1; the offsets 6 and 7 are the two markers'
            // lengths.
            int position = entry.lastIndexOf("_****_", chapter);
            // chapter > 0 needs a title before the markers; entries without markers are skipped,
            // and bad numbers are logged and skipped.
            if (chapter > 0 && position >= 0) {
                try {
                    notes.add(new RecyclerItemNote(entry.substring(0, position),
                            Long.parseLong(entry.substring(position + 6, chapter)),
                            Integer.parseInt(entry.substring(chapter + 7))));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * A bookmark jumps within the loaded playlist, so the list only jumps while this book is
     * loaded.
     */
    public void showNotes() {
        bookmarks.setAdapter(new RecyclerAdapterNotes(isLoaded() ? playlistManager : null, notes, href, pm));
    }

    public void addBookmark() {
        // Needs the live position, so a bookmark is only added while this book is loaded.
        if (!isLoaded()) {
            return;
        }
        int chapter = playlistManager.getCurrentPosition();
        long position = playlistManager.getCurrentProgress().getPosition();
        // The chapter title is taken from the current item's album.
        String chapterTitle = playlistManager.getCurrentItem().getAlbum();
        pm.edit().putString(href + "_newnotes", pm.getString(href + "_newnotes", "")
                + chapterTitle + "_****_" + position + "_*****_" + chapter + "\n").apply();
        notes.add(new RecyclerItemNote(chapterTitle, position, chapter));
        bookmarks.getAdapter().notifyItemInserted(notes.size() - 1);
    }

    public void openEqualizer() {
        Bundle bundle = new Bundle();
        // Session 0 is passed when the manager has no audio API.
        bundle.putInt("session", playlistManager.getAudioApi() != null ? playlistManager.getAudioApi().getAudioSessionId() : 0);
        EqualizerFragment equalizer = new EqualizerFragment();
        equalizer.setArguments(bundle);
        equalizer.show(getParentFragmentManager(), "equalizer");
    }
}
