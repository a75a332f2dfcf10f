/*
 * Plays audiobook chapters scraped from a web catalog and offers media browser clients a
 * three-level tree: genres, then paged book lists for a genre, then the chapters of one book.
 * onLoadChildren routes each parent id. The root and the Back id return the fixed genre list, a
 * genre URL or the Next page id starts retrieveMediaAsyncBooks, and a book URL starts
 * retrieveMediaAsyncBook, which hands the parsed chapters to the shared PlaylistManager and starts
 * playback. Both loaders fetch and parse HTML with Jsoup on a worker thread, fill shared fields on
 * the main thread and answer through a Callback that completes the detached browser Result.
 * Chapter index, position and duration go into default SharedPreferences under keys that add
 * "_songList", "_songPosit" and "_songDur" to a prefix, on pause, stop, error and destroy and
 * before another book replaces the current one. Each playback state is also sent out as a
 * "PlayOrPause" broadcast carrying a status extra.
 */
package com.lanvedex.play.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.MainApp;
import com.lanvedex.play.adapter.RecyclerItem;
import com.lanvedex.play.data.MediaItem;
import com.lanvedex.play.data.Samples;
import com.lanvedex.play.helper.AudioApi;
import com.lanvedex.play.helper.Navigator;
import com.lanvedex.play.manager.PlaylistManager;
import com.lanvedex.play.model.Song;
import com.lanvedex.play.playlistcore.api.MediaPlayerApi;
import com.lanvedex.play.playlistcore.components.playlisthandler.PlaylistHandler;
import com.lanvedex.play.playlistcore.data.MediaProgress;
import com.lanvedex.play.playlistcore.data.PlaybackState;
import com.lanvedex.play.playlistcore.listener.PlaylistListener;
import com.lanvedex.play.playlistcore.service.BasePlaylistService;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Uses MediaItem as the playlist item type and the app's PlaylistManager as the manager, and is
 * registered as its own PlaylistListener in onCreate, so state and item changes arrive at
 * onPlaybackStateChanged and onPlaylistItemChanged.
 */
public class MediaService extends BasePlaylistService<MediaItem, PlaylistManager> implements PlaylistListener<MediaItem> {

    /**
     * Last current item read by a state handler, onDestroy or onPlaylistItemChanged; its title and
     * book folder are what get saved.
     */
    public MediaItem mediaItem;
    /**
     * Id given to the playlist manager each time a book's chapters replace the playlist.
     */
    public static final int PLAYLIST_ID = 4;
    /**
     * Chapter index in the playlist as of the last save or item change; written under the
     * "_songList" key.
     */
    public int curentitem = 0;
    /**
     * Genre page URL opened last; later pages are fetched by adding "?page=N" to it.
     */
    public String genreUrl;
    /**
     * onepage is set true when a genre page has no usable pagination bar, which stops Next items.
     * onBack becomes true when Back is chosen, so other ids stop returning the chapter list, and
     * is cleared only when a book loads with success.
     */
    public Boolean onepage, onBack = false;
    /**
     * Default preferences, assigned in onCreate; every read and write checks it for null first.
     */
    public SharedPreferences mSettings;
    /**
     * Genre entries, filled once by getGenre when getMediaItemsGenre finds the list empty.
     */
    public List<RecyclerItem> listItemsGenree = new ArrayList<>();
    /**
     * Books of the last genre page loaded; cleared and refilled when a page yields titles, then
     * read by getMediaItemsBooks.
     */
    public List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Root id that onGetRoot returns to every client; loading it lists the genres.
     */
    public final static String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    /**
     * Ids of the browsable Next and Back items; onLoadChildren tests for them before it tests the
     * URL prefixes.
     */
    public final static String MEDIA_ID_MUSICS_NEXT_PAGE = "__NEXT_PAGE__";
    public final static String MEDIA_ID_MUSICS_PREW_PAGE = "__PREW_PAGE__";
    /**
     * Cache flag shared by both loaders: with INITIALIZED they answer true at once without
     * fetching, so onLoadChildren sets NON_INITIALIZED before each fetch. It is written in
     * doInBackground on a worker thread and read on the main thread, hence volatile.
     */
    public volatile State mCurrentState = State.NON_INITIALIZED;
    /**
     * page is the total page count read from the first page of a genre, and currentPage is the
     * page that the Next item will fetch; both are reset to 1 when a genre is opened.
     */
    public int page = 1, currentPage = 1;
    /**
     * Book folder of the current item, used as the prefix of the preference keys on save.
     */
    public String bookfolder;

    /**
     * Called when information about the music catalog is available.
     */
    private interface Callback {
        /**
         * Called when the catalog is ready.
         */
        void onMusicCatalogReady(boolean success);
    }

    /**
     * On ACTION_AUDIO_BECOMING_NOISY it calls invokePausePlay only when an item is current and the
     * audio API reports it is playing, so an already paused player is not touched. Any exception
     * is dropped. Registered in onCreate and unregistered in onDestroy.
     */
    @SuppressLint("UnsafeImplicitIntentLaunch")
    public final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @SuppressLint("UnsafeImplicitIntentLaunch")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                try {
                    if (getPlaylistManager().getCurrentItem() != null && getPlaylistManager().getAudioApi().isPlaying()) {
                        getPlaylistManager().invokePausePlay();
                    }
                } catch (Exception e) {
                    //
                }
            }
        }
    };

    /**
     * Состояние загрузки данных
     */
    enum State {
        /**
         * Данные не инициализированы
         */
        NON_INITIALIZED,

        /**
         * Инициализация данных
         */
        INITIALIZING,

        /**
         * Данные проициализированы
         */
        INITIALIZED
    }

    /**
     * Turns a link from a scraped page into an absolute URL; anything starting with "http" is kept
     * as is. A protocol-relative "//host/..." gets "http:", a leading "/" is appended to the site
     * host, and any other relative value goes under
     * its /book/ path. For example, "cover.jpg" becomes ".../book/cover.jpg". A null argument
     * throws at trim, so callers wrap this in try.
     */
    public static String changeUrl(String urlImage) {
        urlImage = urlImage.trim();
        if (!urlImage.startsWith("http")) {
            if (urlImage.startsWith("//")) {
                urlImage = "http:" + urlImage;
            } else if (urlImage.startsWith("/")) {
                urlImage = "http://www.loyalbooks.com" + urlImage;
            } else {
                urlImage = "http://www.loyalbooks.com/book/" + urlImage;
            }
        }
        return urlImage;
    }

    /**
     * Асинхронная загрузка глав книги. Результат передаётся через интерфейс Callback.
     *
     * @param callback интерфейс
     * @param url      адрес страницы книги
     */
    @SuppressLint("StaticFieldLeak")
    private void retrieveMediaAsyncBook(final Callback callback, final String url) {
        // With the shared flag already INITIALIZED the callback gets true at once and nothing is
        // fetched or played; the book branch of onLoadChildren resets the flag first so that a new
        // book is always fetched.
        if (mCurrentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }
        // doInBackground runs on a worker thread and only fills the task's own fields and the
        // state flag; onPostExecute runs on the main thread, where it drives the playlist manager
        // and answers the callback.
        new AsyncTask<Void, Void, State>() {
            // Defaults: "Author" and an empty title and cover stay in place when the page lacks
            // those elements.
            private final Navigator nav = Navigator.getInstance(getApplicationContext());
            private Element body = null;
            private String html = null, urlImage = "", autor = "Author", title = "";
            private ArrayList<Song> songList = new ArrayList<Song>();

            @Override
            protected State doInBackground(Void... params) {
                try {
                    // A null or empty page skips parsing, which leaves songList empty, so the
                    // callback later gets false and no playback starts.
                    html = nav.get(url.trim());
                    if (html != null && !html.isEmpty()) {
                        try {
                            body = Jsoup.parse(html).body();
                        } catch (Exception e) {
                            // Failed to load data
                        }
                        // Author, title and cover each sit in their own try, so a missing element
                        // falls back to its default without losing the chapter list.
                        if (body != null) {
                            try {
                                Element textItemsAutor = body.select("font.book-author > a").first();
                                if (textItemsAutor != null && textItemsAutor.hasText())
                                    autor = textItemsAutor.text();
                            } catch (Exception e) {
                                autor = "Author";
                            }
                            try {
                                // The title is the element that follows div.s-title; with no such
                                // div, first() returns null, the NullPointerException is caught
                                // and the title stays "".
                                Element textItemsTitle = body.select("div.s-title").first().nextElementSibling();
                                if (textItemsTitle != null && textItemsTitle.hasText())
                                    title = textItemsTitle.text();
                            } catch (Exception e) {
                                title = "";
                            }
                            try {
                                // The cover src goes through changeUrl; a missing img.cover throws
                                // on attr and the cover becomes "".
                                Element imageItems = body.select("img.cover").first();
                                urlImage = imageItems.attr("src");
                                urlImage = changeUrl(urlImage);
                            } catch (Exception e) {
                                urlImage = "";
                            }
                            // Chapter links live in ul#book-play-ul; if the list is absent, pars
                            // is null, select throws, and the outer catch logs it with songList
                            // still empty.
                            Element pars = body.select("ul#book-play-ul").first();
                            ArrayList<Element> items = pars.select("a");
                            if (items != null && items.size() > 0) {
                                // i counts every link, failed ones too, so the numbers follow page
                                // order: the third link gets 2 and 3 as the first two Song
                                // arguments even when an earlier link failed.
                                int i = 0;
                                for (Element link : items) {
                                    try {
                                        String chapterTitle = link.text();
                                        // Each chapter href is made absolute, e.g. a relative
                                        // "x.mp3" becomes a path under /book/ on the site host.
                                        String chapterUrl = changeUrl(link.attr("href"));
                                        songList.add(new Song(i, i + 1, chapterUrl, chapterTitle, autor, urlImage));
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // The flag turns INITIALIZED only when at least one chapter was parsed; otherwise
                // the caller's NON_INITIALIZED is returned unchanged.
                if (songList != null && songList.size() > 0) {
                    mCurrentState = State.INITIALIZED;
                }
                return mCurrentState;
            }

            @Override
            protected void onPostExecute(State current) {
                // Nothing happens to the player when no chapter was found; only the callback
                // answers false.
                if (songList.size() > 0) {
                    List<MediaItem> listM = new LinkedList<>();
                    for (Song song : songList) {
                        try {
                            // Each Sample gets the book page URL, the book title, the chapter
                            // title, the chapter URL, the author, the chapter number, the cover
                            // and the chapter count; a Sample that throws is logged and skipped,
                            // so listM can be shorter than songList.
                            Samples.Sample sample = new Samples.Sample(url, title, song.getTitle(), song.getUrlBook(), song.getArtist(), song.getNumberBook(), song.getUrlImage(), songList.size());
                            listM.add(new MediaItem(sample));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    // Resume point is read from keys built from the book page URL: for url U the
                    // chapter comes from U + "_songList" and the position from U + "_songPosit".
                    // Missing keys or missing settings leave 0, meaning the first chapter from its
                    // start.
                    int savedChapter = 0;
                    int savedPosition = 0;
                    if (mSettings != null) {
                        if ((mSettings.contains(url + "_songList")))
                            savedChapter = mSettings.getInt(url + "_songList", 0);
                        if ((mSettings.contains(url + "_songPosit")))
                            savedPosition = mSettings.getInt(url + "_songPosit", 0);
                    }

                    // Another book is playing: save its progress and stop it
                    if (getPlaylistManager().getCurrentItem() != null && !TextUtils.equals(title, getPlaylistManager().getCurrentItem().getTitle())) {
                        // Pausing first, with failures ignored, lets the save and stop below still
                        // run.
                        try {
                            getPlaylistHandler().pause(true);
                        } catch (Exception e) {
                            //
                        }
                        if (mSettings != null) {
                            // The keys here use the folder of the book that is playing, not the
                            // URL being loaded; a null or empty folder skips the save.
                            String bookfolder = getPlaylistManager().getCurrentItem().getBookFolder();
                            if (bookfolder != null && !bookfolder.isEmpty()) {
                                try {
                                    // Position and duration are longs cast to int; each put is
                                    // applied in its own try so one failure does not block the
                                    // others.
                                    mSettings.edit().putInt(bookfolder + "_songPosit", (int) getPlaylistManager().getCurrentProgress().getPosition()).apply();
                                } catch (Exception e) {
                                    //
                                }
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songList", getPlaylistManager().getCurrentPosition()).apply();
                                } catch (Exception e) {
                                    //
                                }
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songDur", (int) getPlaylistManager().getCurrentProgress().getDuration()).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                        }
                        try {
                            // The old book is stopped only after its progress has been written.
                            getPlaylistManager().getAudioApi().stop();
                        } catch (Exception e) {
                            //
                        }
                    }

                    // Order matters: the items and savedChapter are set before play
                    // starts. The seek to savedPosition comes after, so it applies to the
                    // chapter just started. A stored 0 leaves playback at the start.
                    getPlaylistManager().setParameters(listM, savedChapter);
                    getPlaylistManager().setMediaItems(listM);
                    getPlaylistManager().setId(PLAYLIST_ID);
                    getPlaylistManager().setCurrentPosition(savedChapter);
                    getPlaylistManager().play(0, false);
                    if (savedPosition > 0) {
                        getPlaylistManager().invokeSeekEnded(savedPosition);
                    }
                }
                // The callback answers after the manager holds the new chapters, so
                // getMediaItemsBook, which reads them, sees the new book.
                if (callback != null) {
                    if (songList.size() > 0) {
                        callback.onMusicCatalogReady(true);
                    } else {
                        callback.onMusicCatalogReady(false);
                    }
                }
            }
        }.execute();
    }


    /**
     * Builds a playable browser entry: the media id is the item's id as a string, the title is the
     * album, the subtitle the chapter title, and the icon a fixed app drawable.
     */
    private MediaBrowserCompat.MediaItem createMediaItem(final MediaItem item) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(item.getId()))
                .setTitle(item.getAlbum())
                .setSubtitle(item.getTitle())
                .setIconUri(Uri.parse("android.resource://com.lanvedex.play/drawable/play_button_new"))
                .setMediaUri(Uri.parse(item.getMediaUrl()));
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The manager comes from the application object, so it and its playlist outlive this service.
     */
    @Override
    @NonNull
    public PlaylistManager getPlaylistManager() {
        return ((MainApp) getApplication()).getPlaylistManager();
    }

    /**
     * Called by the base service to build its handler; the image provider's callback refreshes the
     * media controls when an image becomes ready.
     */
    @NonNull
    @Override
    public PlaylistHandler<MediaItem> newPlaylistHandler() {
        MediaImageProvider mediaImageProvider = new MediaImageProvider(this.getApplicationContext(), () -> getPlaylistHandler().updateMediaControls());
        return new NewPlaylistHandler.Builder<MediaItem>(getApplicationContext(), MediaService.class, getPlaylistManager(), mediaImageProvider).build();
    }

    /**
     * Settings are loaded first because the loaders and listener callbacks read them; the AudioApi
     * is added before the listener is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getPlaylistManager().addAudioApi(new AudioApi(getApplicationContext(), getApplication(), getPlaylistManager()));
        getPlaylistManager().registerPlaylistListener(this);
        try {
            //Broadcast to stop the music
            final IntentFilter noisyFilter = new IntentFilter();
            noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // A failed registration is ignored; the service then just does not pause on the noisy
            // event.
            registerReceiver(becomingNoisyReceiver, noisyFilter);
        } catch (Exception e) {
            //
        }
    }

    /**
     * Saves progress like the PAUSED case, then unregisters the receiver, stops the handler,
     * releases and clears the media players and unregisters the listener, and calls super last;
     * each step sits in its own try so a failure does not skip the rest.
     */
    @Override
    public void onDestroy() {
        try {
            // Pausing first freezes the position that is read and saved below.
            getPlaylistHandler().pause(true);
        } catch (Exception e) {
            //
        }
        try {
            mediaItem = getPlaylistManager().getCurrentItem();
        } catch (Exception e) {
            mediaItem = null;
        }
        if (mediaItem != null) {
            try {
                curentitem = getPlaylistManager().getCurrentPosition();
            } catch (Exception e) {
                //
            }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception e) {
                //
            }
            if (mSettings != null) {
                if (bookfolder != null && !bookfolder.isEmpty()) {
                    try {
                        // "saved_text" keeps the title of the last item saved, one value for the
                        // whole app rather than per book.
                        mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply();
                    } catch (Exception e) {
                        //
                    }
                    long p = 0;
                    try {
                        p = getPlaylistManager().getCurrentProgress().getPosition();
                    } catch (Exception e) {
                        //
                    }
                    // A position of 0 is not written, so a stored nonzero value from an earlier
                    // save is kept; the same holds for a duration of 0.
                    if (p > 0) {
                        try {
                            mSettings.edit().putInt(bookfolder + "_songPosit", (int) p).apply();
                        } catch (Exception e) {
                            //
                        }
                    }
                    long d = 0;
                    try {
                        d = getPlaylistManager().getCurrentProgress().getDuration();
                    } catch (Exception e) {
                        //
                    }
                    if (d > 0) {
                        try {
                            mSettings.edit().putInt(bookfolder + "_songDur", (int) d).apply();
                        } catch (Exception e) {
                            //
                        }
                    }
                    try {
                        // The chapter index is always written, even when position and duration
                        // were skipped.
                        mSettings.edit().putInt(bookfolder + "_songList", curentitem).apply();
                    } catch (Exception e) {
                        //
                    }
                }
            }
        }
        // The field is final and initialized, so it is never null; unregisterReceiver throws when
        // the receiver was never registered, and that is ignored.
        if (becomingNoisyReceiver != null) {
            try {
                this.unregisterReceiver(becomingNoisyReceiver);
            } catch (Exception ignored) {
                //
            }
        }
        try {
            getPlaylistHandler().stop();
        } catch (Exception e) {
            //
        }
        try {
            // Every player is released and then the list is cleared, so the manager holds no
            // released players when a later onCreate adds a new AudioApi.
            for (MediaPlayerApi<MediaItem> mediaPlayerApi : getPlaylistManager().getMediaPlayers()) {
                mediaPlayerApi.release();
            }
        } catch (Exception e) {
            //
        }
        try {
            getPlaylistManager().getMediaPlayers().clear();
        } catch (Exception e) {
            //
        }
        try {
            getPlaylistManager().unRegisterPlaylistListener(this);
        } catch (Exception e) {
            //
        }
        super.onDestroy();
    }

    /**
     * Every client gets the same root with no extras; there is no check on the calling package.
     */
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
    }

    /**
     * Tests the id in this order: Back, then the loaded chapter list, then Next page, then a genre
     * URL, the root, a book URL and any other id. Fetching branches call detach first so the
     * result can be sent later from the loader's callback on the main thread.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Back marks onBack so later loads of other ids no longer fall into the chapter-list
        // branch, and returns the genres at once.
        if (TextUtils.equals(parentId, MEDIA_ID_MUSICS_PREW_PAGE)) {
            onBack = true;
            try {
                result.detach();
            } catch (Exception e) {
                //
            }
            result.sendResult(getMediaItemsGenre());
        } else {
            // Once a book is loaded and Back was not chosen, any id except Back returns that
            // book's chapters; for example, after a book starts, loading the root shows its
            // chapters with a Back item on top.
            if (!onBack && getPlaylistManager().getMediaItems() != null && getPlaylistManager().getMediaItems().size() > 0) {
                try {
                    result.detach();
                } catch (Exception e) {
                    //
                }
                result.sendResult(getMediaItemsBook());
            } else {
                // Next is taken only with more than one page, currentPage not past page and
                // onepage false; for example, with page 5 and currentPage 2, page 2 is fetched.
                if (TextUtils.equals(MEDIA_ID_MUSICS_NEXT_PAGE, parentId) && currentPage <= page && page > 1 && !onepage) {
                    String pageUrl = genreUrl;
                    try {
                        result.detach();
                    } catch (Exception e) {
                        //
                    }
                    if (!(currentPage > 1 && page > 1 && currentPage <= page)) return;
                    // For example, genreUrl "…/genre/Fiction" with currentPage 2 gives
                    // "…/genre/Fiction?page=2".
                    pageUrl = pageUrl + "?page=" + currentPage;
                    // Reset so the loader fetches the new page instead of answering from the
                    // shared flag.
                    mCurrentState = State.NON_INITIALIZED;
                    try {
                        retrieveMediaAsyncBooks(success -> {
                            if (success) {
                                result.sendResult(getMediaItemsBooks());
                            } else {
                                result.sendResult(new ArrayList<>());
                            }
                        }, pageUrl);
                    } catch (Exception e) {
                        //
                    }
                } else {
                    //Genre
                    if (parentId.startsWith("http://www.loyalbooks.com/genre/")) {
                        page = 1;
                        onepage = false;
                        currentPage = 1;
                        try {
                            result.detach();
                        } catch (Exception e) {
                            //
                        }
                        genreUrl = parentId;
                        mCurrentState = State.NON_INITIALIZED;
                        try {
                            retrieveMediaAsyncBooks(success -> {
                                if (success) {
                                    result.sendResult(getMediaItemsBooks());
                                } else {
                                    result.sendResult(new ArrayList<>());
                                }
                            }, parentId);
                        } catch (Exception e) {
                            //
                        }
                    } else if (TextUtils.equals(parentId, MEDIA_ID_EMPTY_ROOT)) {
                        try {
                            result.detach();
                        } catch (Exception e) {
                            //
                        }
                        try {
                            result.sendResult(getMediaItemsGenre());
                        } catch (Exception e) {
                            //
                        }
                    } else if (parentId.startsWith("http://www.loyalbooks.com/book/")) {
                        try {
                            result.detach();
                        } catch (Exception e) {
                            //
                        }
                        mCurrentState = State.NON_INITIALIZED;
                        try {
                            retrieveMediaAsyncBook(success -> {
                                if (success) {
                                    result.sendResult(getMediaItemsBook());
                                    onBack = false;
                                } else {
                                    result.sendResult(new ArrayList<>());
                                }
                            }, parentId);
                        } catch (Exception e) {
                            //
                        }
                    } else {
                        // An unknown id gets an empty list sent at once, so no detach is needed
                        // here.
                        result.sendResult(new ArrayList<>());
                    }
                }
            }
        }
    }

    /**
     * Each state is broadcast as a "PlayOrPause" intent with a status extra; STOPPED, PAUSED and
     * ERROR also save chapter, position and duration under the book folder's keys. Always returns
     * true.
     */
    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaybackState playbackState) {
        switch (playbackState) {
            case STOPPED:
                // Status values sent are "stop", "play", "pause", "retrieving", "preparing",
                // "seeking" and "error"; states not listed in this switch send nothing.
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "stop"));
                try {
                    mediaItem = getPlaylistManager().getCurrentItem();
                } catch (Exception e) {
                    mediaItem = null;
                }
                // The save needs a current item and a non-empty book folder; without either, only
                // the broadcast happens.
                if (mediaItem != null) {
                    try {
                        curentitem = getPlaylistManager().getCurrentPosition();
                    } catch (Exception e) {
                        //
                    }
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception e) {
                        //
                    }
                    if (mSettings != null) {
                        if (bookfolder != null && !bookfolder.isEmpty()) {
                            try {
                                mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply();
                            } catch (Exception e) {
                                //
                            }
                            long p = 0;
                            try {
                                p = getPlaylistManager().getCurrentProgress().getPosition();
                            } catch (Exception e) {
                                //
                            }
                            if (p > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songPosit", (int) p).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            long d = 0;
                            try {
                                d = getPlaylistManager().getCurrentProgress().getDuration();
                            } catch (Exception e) {
                                //
                            }
                            if (d > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songDur", (int) d).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            try {
                                mSettings.edit().putInt(bookfolder + "_songList", curentitem).apply();
                            } catch (Exception e) {
                                //
                            }
                        }
                    }
                }
                break;
            // Playing only broadcasts; progress is saved when playback later pauses, stops or
            // fails.
            case PLAYING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "play"));
                break;
            // Same save as STOPPED, so a pause already leaves a resume point in the preferences.
            case PAUSED:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "pause"));
                try {
                    mediaItem = getPlaylistManager().getCurrentItem();
                } catch (Exception e) {
                    mediaItem = null;
                }
                if (mediaItem != null) {
                    try {
                        curentitem = getPlaylistManager().getCurrentPosition();
                    } catch (Exception e) {
                        //
                    }
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception e) {
                        //
                    }
                    if (mSettings != null) {
                        if (bookfolder != null && !bookfolder.isEmpty()) {
                            try {
                                mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply();
                            } catch (Exception e) {
                                //
                            }
                            long p = 0;
                            try {
                                p = getPlaylistManager().getCurrentProgress().getPosition();
                            } catch (Exception e) {
                                //
                            }
                            if (p > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songPosit", (int) p).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            long d = 0;
                            try {
                                d = getPlaylistManager().getCurrentProgress().getDuration();
                            } catch (Exception e) {
                                //
                            }
                            if (d > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songDur", (int) d).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            try {
                                mSettings.edit().putInt(bookfolder + "_songList", curentitem).apply();
                            } catch (Exception e) {
                                //
                            }
                        }
                    }
                }
                break;
            case RETRIEVING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "retrieving"));
                break;
            case PREPARING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "preparing"));
                break;
            case SEEKING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "seeking"));
                break;
            // On error a red centered toast is shown and progress is saved, so the user can resume
            // from the failure point.
            case ERROR:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "error"));

                try {
                    // The toast is posted to the main looper so it is created on the UI thread
                    // whatever thread delivered this state.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), "Check the Internet settings for the player!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            // getView can return null for a plain text toast; the catch then shows
                            // it with the default text color.
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) {
                                v.setTextColor(Color.RED);
                            }
                        } catch (Exception e) {
                            //
                        }
                        toast.show();
                    });
                    try {
                        mediaItem = getPlaylistManager().getCurrentItem();
                    } catch (Exception e) {
                        mediaItem = null;
                    }
                    if (mediaItem != null) {
                        try {
                            curentitem = getPlaylistManager().getCurrentPosition();
                        } catch (Exception e) {
                            //
                        }
                        try {
                            bookfolder = mediaItem.getBookFolder();
                        } catch (Exception e) {
                            //
                        }
                        // Settings, a non-null folder and a non-empty folder are checked in one
                        // condition here instead of nested ifs.
                        if (mSettings != null && bookfolder != null && !bookfolder.isEmpty()) {
                            try {
                                mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply();
                            } catch (Exception e) {
                                //
                            }
                            long p = 0;
                            try {
                                p = getPlaylistManager().getCurrentProgress().getPosition();
                            } catch (Exception e) {
                                //
                            }
                            if (p > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songPosit", (int) p).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            long d = 0;
                            try {
                                d = getPlaylistManager().getCurrentProgress().getDuration();
                            } catch (Exception e) {
                                //
                            }
                            if (d > 0) {
                                try {
                                    mSettings.edit().putInt(bookfolder + "_songDur", (int) d).apply();
                                } catch (Exception e) {
                                    //
                                }
                            }
                            mSettings.edit().putInt(bookfolder + "_songList", curentitem).apply();
                        }
                    }
                } catch (Exception e) {
                    //
                }
                break;
        }
        return true;
    }

    /**
     * Only caches the new item, its index and its folder and broadcasts "itemchanged"; nothing is
     * saved here. A null item sends nothing. Always returns true.
     */
    @Override
    public boolean onPlaylistItemChanged(MediaItem currentItem, boolean hasNext, boolean hasPrevious) {
        if (currentItem != null) {
            sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "itemchanged"));
            mediaItem = currentItem;
            try {
                curentitem = getPlaylistManager().getCurrentPosition();
            } catch (Exception e) {
                //
            }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception e) {
                //
            }
        }
        return true;
    }

    /**
     * Asynchronously load media to run on thread
     */
    @SuppressLint("StaticFieldLeak")
    private void retrieveMediaAsyncBooks(final Callback callback, final String url) {
        if (mCurrentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }
        new AsyncTask<Void, Void, State>() {
            // The four lists are read by the same index in onPostExecute, so each field that fails
            // adds "" rather than being skipped.
            private final ArrayList<String> arrayHrev = new ArrayList<>(), arrayTitle = new ArrayList<>(), arrayHrefImage = new ArrayList<>(), arrayAutor = new ArrayList<>();
            private Element body = null;
            private String html = null;
            private final Navigator nav = Navigator.getInstance(getApplicationContext());

            @Override
            protected State doInBackground(Void... params) {
                try {
                    html = nav.get(url);
                    if (html != null && !html.isEmpty()) {
                        try {
                            body = Jsoup.parse(html).body();
                        } catch (Exception e) {
                            //
                        }
                        if (body != null) {
                            //Count paginate-bar
                            if (page == 1 && currentPage == 1) {
                                try {
                                    // The last bold paginate bar on the page is the one read.
                                    Element pagination = body.select("p.paginate-bar.bold").last();
                                    if (pagination != null) {
                                        String pagin = pagination.text();
                                        if (pagin != null && !pagin.isEmpty()) {
                                            onepage = false;
                                            // With "Page 1 of 5" the prefix is stripped to "5",
                                            // and parseInt gives 5. The Next items then lead to
                                            // ?page=2 to 5. Text that does not parse falls to the
                                            // single-page branch below.
                                            pagin = pagin.replace("Page 1 of ", "").trim();
                                            // Failing parseInt lands in the NumberFormatException
                                            // catch and gives one page.
                                            page = Integer.parseInt(pagin);
                                        } else {
                                            page = 1;
                                            onepage = true;
                                        }
                                    } else {
                                        onepage = true;
                                        page = 1;
                                    }
                                } catch (NumberFormatException e) {
                                    onepage = true;
                                    page = 1;
                                } catch (NullPointerException n) {
                                    onepage = true;
                                    page = 1;
                                }
                            }
                            try {
                                // Book entries are a.list-link anchors; a failure of the whole
                                // select is logged and leaves the lists as filled so far.
                                for (Element bookLink : body.select("a.list-link")) {
                                    try {
                                        arrayTitle.add(bookLink.select("font.title").first().text());
                                    } catch (Exception e) {
                                        try {
                                            arrayTitle.add("");
                                        } catch (Exception ignored) {
                                            //
                                        }
                                    }

                                    String href;
                                    try {
                                        href = bookLink.attr("href");
                                    } catch (Exception e) {
                                        arrayHrev.add("");
                                        href = "";
                                    }
                                    try {
                                        // Hrefs are made absolute with changeUrl; an empty href
                                        // stays "".
                                        arrayHrev.add(href != null && !href.isEmpty() ? changeUrl(href) : "");
                                    } catch (Exception e) {
                                        arrayHrev.add("");
                                    }
                                    try {
                                        // The first img inside the link gives the cover; a link
                                        // with no image gets "" and is later filtered out.
                                        String src = bookLink.select("img").first().attr("src");
                                        arrayHrefImage.add(changeUrl(src));
                                    } catch (Exception e) {
                                        try {
                                            arrayHrefImage.add("");
                                        } catch (Exception ignored) {
                                            //
                                        }
                                    }
                                    try {
                                        String author = "";
                                        try {
                                            author = bookLink.select("font.author").first().text();
                                        } catch (Exception e) {
                                            author = "";
                                        }
                                        // An empty author is stored as "" so the author list keeps
                                        // its position.
                                        if (!author.isEmpty()) {
                                            arrayAutor.add(author);
                                        } else {
                                            arrayAutor.add("");
                                        }
                                    } catch (Exception e) {
                                        try {
                                            arrayAutor.add("");
                                        } catch (Exception ignored) {
                                            //
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // The flag becomes INITIALIZED only when authors, URLs and titles all got at least
                // one entry.
                if (arrayAutor != null && arrayAutor.size() > 0 && arrayHrev != null && arrayHrev.size() > 0 && arrayTitle != null && arrayTitle.size() > 0) {
                    mCurrentState = State.INITIALIZED;
                }
                return mCurrentState;
            }

            @Override
            protected void onPostExecute(State current) {
                // The old listItems are cleared only when the new page yielded titles.
                if (arrayTitle.size() > 0) {
                    if (listItems != null && listItems.size() > 0) {
                        try {
                            listItems.clear();
                        } catch (Exception e) {
                            //
                        }
                    }
                    if (listItems == null) listItems = new ArrayList<>();

                    for (int i = 0; i < arrayTitle.size(); i++) {
                        try {
                            String bookUrl = arrayHrev.get(i), imageUrl = arrayHrefImage.get(i);
                            // Keeps only entries with a non-empty book URL and image, skipping
                            // book URLs containing "/paid/" and images containing "bullet.png" or
                            // "default-book-small"; for example, a link to a "/paid/" book is
                            // dropped, so listItems can be shorter than arrayTitle.
                            if (bookUrl != null && !bookUrl.isEmpty() && !bookUrl.contains("/paid/") && imageUrl != null && !imageUrl.isEmpty() && !imageUrl.contains("bullet.png")) {
                                if (!imageUrl.contains("default-book-small")) {
                                    try {
                                        // Author, image, book URL and title go into the second,
                                        // fourth, fifth and sixth arguments; the other two are "".
                                        listItems.add(new RecyclerItem("", arrayAutor.get(i), "", arrayHrefImage.get(i), arrayHrev.get(i), arrayTitle.get(i)));
                                    } catch (Exception e) {
                                        //
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
                if (listItems == null) listItems = new ArrayList<>();
                // The callback answers true exactly when listItems ended up non-empty.
                if (callback != null) {
                    if (listItems.size() > 0) {
                        callback.onMusicCatalogReady(true);
                    } else {
                        callback.onMusicCatalogReady(false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Список жанров, он заполняется при обращении к {@link #getMediaItemsGenre()}
     *
     * @return Список жанров
     */
    private List<RecyclerItem> getGenre() {
        final List<String> listGenrer = new ArrayList<>(), listGenree = new ArrayList<>();
        //Adventure
        listGenrer.add("Adventure");
        // Each name is added together with its URL so index i of both lists refers to the same
        // genre.
        String u = "http://www.loyalbooks.com/genre/Adventure";
        listGenree.add(u);
        //Advice
        listGenrer.add("Advice");
        u = "http://www.loyalbooks.com/genre/Advice";
        listGenree.add(u);
        //Art
        listGenrer.add("Art");
        u = "http://www.loyalbooks.com/genre/Art";
        listGenree.add(u);
        //Ancient_Texts
        listGenrer.add("Ancient Texts");
        u = "http://www.loyalbooks.com/genre/Ancient_Texts";
        listGenree.add(u);
        //Animals
        listGenrer.add("Animals");
        u = "http://www.loyalbooks.com/genre/Animals";
        listGenree.add(u);
        //Biography
        listGenrer.add("Biography");
        u = "http://www.loyalbooks.com/genre/Biography";
        listGenree.add(u);
        //Children
        listGenrer.add("Children");
        u = "http://www.loyalbooks.com/genre/Children";
        listGenree.add(u);
        //Classics_antiquity
        listGenrer.add("Classics (antiquity)");
        u = "http://www.loyalbooks.com/genre/Classics_antiquity";
        listGenree.add(u);
        //Comedy
        listGenrer.add("Comedy");
        u = "http://www.loyalbooks.com/genre/Comedy";
        listGenree.add(u);
        //Cookery
        listGenrer.add("Cookery");
        u = "http://www.loyalbooks.com/genre/Cookery";
        listGenree.add(u);
        //Dramatic_Works
        listGenrer.add("Dramatic Works");
        u = "http://www.loyalbooks.com/genre/Dramatic_Works";
        listGenree.add(u);
        //Economics_Political_Economy
        listGenrer.add("Economics");
        u = "http://www.loyalbooks.com/genre/Economics_Political_Economy";
        listGenree.add(u);
        //Epistolary_fiction
        listGenrer.add("Epistolary fiction");
        u = "http://www.loyalbooks.com/genre/Epistolary_fiction";
        listGenree.add(u);
        //Essay_Short_nonfiction
        listGenrer.add("Essay/Short nonfiction");
        u = "http://www.loyalbooks.com/genre/Essay_Short_nonfiction";
        listGenree.add(u);
        //Fairy_tales
        listGenrer.add("Fairy tales");
        u = "http://www.loyalbooks.com/genre/Fairy_tales";
        listGenree.add(u);
        //Fantasy
        listGenrer.add("Fantasy");
        u = "http://www.loyalbooks.com/genre/Fantasy";
        listGenree.add(u);
        //Fiction
        listGenrer.add("Fiction");
        u = "http://www.loyalbooks.com/genre/Fiction";
        listGenree.add(u);
        //Historical_Fiction
        listGenrer.add("Historical Fiction");
        u = "http://www.loyalbooks.com/genre/Historical_Fiction";
        listGenree.add(u);
        //History
        listGenrer.add("History");
        u = "http://www.loyalbooks.com/genre/History";
        listGenree.add(u);
        //Holiday
        listGenrer.add("Holiday");
        u = "http://www.loyalbooks.com/genre/Holiday";
        listGenree.add(u);
        //Horror_Ghost_stories
        listGenrer.add("Horror/Ghost stories");
        u = "http://www.loyalbooks.com/genre/Horror_Ghost_stories";
        listGenree.add(u);
        //Humor
        listGenrer.add("Humor");
        u = "http://www.loyalbooks.com/genre/Humor";
        listGenree.add(u);
        //Instruction
        listGenrer.add("Instruction");
        u = "http://www.loyalbooks.com/genre/Instruction";
        listGenree.add(u);
        //Languages
        listGenrer.add("Languages");
        u = "http://www.loyalbooks.com/genre/Languages";
        listGenree.add(u);
        //Literature
        listGenrer.add("Literature");
        u = "http://www.loyalbooks.com/genre/Literature";
        listGenree.add(u);
        //Memoirs
        listGenrer.add("Memoirs");
        u = "http://www.loyalbooks.com/genre/Memoirs";
        listGenree.add(u);
        //Music
        listGenrer.add("Music");
        u = "http://www.loyalbooks.com/genre/Music";
        listGenree.add(u);
        //Mystery
        listGenrer.add("Mystery");
        u = "http://www.loyalbooks.com/genre/Mystery";
        listGenree.add(u);
        //Myths_Legends
        listGenrer.add("Myths/Legends");
        u = "http://www.loyalbooks.com/genre/Myths_Legends";
        listGenree.add(u);
        //Nature
        listGenrer.add("Nature");
        u = "http://www.loyalbooks.com/genre/Nature";
        listGenree.add(u);
        //Non-fiction
        listGenrer.add("Non-fiction");
        u = "http://www.loyalbooks.com/genre/Non-fiction";
        listGenree.add(u);
        //Philosophy
        listGenrer.add("Philosophy");
        u = "http://www.loyalbooks.com/genre/Philosophy";
        listGenree.add(u);
        //Play
        listGenrer.add("Play");
        u = "http://www.loyalbooks.com/genre/Play";
        listGenree.add(u);
        //Poetry
        listGenrer.add("Poetry");
        u = "http://www.loyalbooks.com/genre/Poetry";
        listGenree.add(u);
        //Politics
        listGenrer.add("Politics");
        u = "http://www.loyalbooks.com/genre/Politics";
        listGenree.add(u);
        //Psychology
        listGenrer.add("Psychology");
        u = "http://www.loyalbooks.com/genre/Psychology";
        listGenree.add(u);
        //Romance
        listGenrer.add("Romance");
        u = "http://www.loyalbooks.com/genre/Romance";
        listGenree.add(u);
        //Religion
        listGenrer.add("Religion");
        u = "http://www.loyalbooks.com/genre/Religion";
        listGenree.add(u);
        //Satire
        listGenrer.add("Satire");
        u = "http://www.loyalbooks.com/genre/Satire";
        listGenree.add(u);
        //Science
        listGenrer.add("Science");
        u = "http://www.loyalbooks.com/genre/Science";
        listGenree.add(u);
        //Science_fiction
        listGenrer.add("Science fiction");
        u = "http://www.loyalbooks.com/genre/Science_fiction";
        listGenree.add(u);
        //Sea_stories
        listGenrer.add("Sea stories");
        u = "http://www.loyalbooks.com/genre/Sea_stories";
        listGenree.add(u);
        //Self-Published
        listGenrer.add("Self Published");
        u = "http://www.loyalbooks.com/genre/Self-Published";
        listGenree.add(u);
        //Short_stories
        listGenrer.add("Short stories");
        u = "http://www.loyalbooks.com/genre/Short_stories";
        listGenree.add(u);
        //Spy_stories
        listGenrer.add("Spy stories");
        u = "http://www.loyalbooks.com/genre/Spy_stories";
        listGenree.add(u);
        //Teen_Young_adult
        listGenrer.add("Teen/Young adult");
        u = "http://www.loyalbooks.com/genre/Teen_Young_adult";
        listGenree.add(u);
        //Tragedy
        listGenrer.add("Tragedy");
        u = "http://www.loyalbooks.com/genre/Tragedy";
        listGenree.add(u);
        //Travel
        listGenrer.add("Travel");
        u = "http://www.loyalbooks.com/genre/Travel";
        listGenree.add(u);
        //War_stories
        listGenrer.add("War stories");
        u = "http://www.loyalbooks.com/genre/War_stories";
        listGenree.add(u);
        //Westerns
        listGenrer.add("Westerns");
        u = "http://www.loyalbooks.com/genre/Westerns";
        listGenree.add(u);
        // The method appends to the field, so a second call would duplicate every genre;
        // getMediaItemsGenre calls it only while the list is empty.
        if (listGenrer.size() > 0 && listGenree.size() > 0) {
            for (int i = 0; i < listGenrer.size(); i++) {
                try {
                    listItemsGenree.add(new RecyclerItem(listGenrer.get(i), listGenree.get(i)));
                } catch (Exception e) {
                    i++;
                    listItemsGenree.add(new RecyclerItem(listGenrer.get(i), listGenree.get(i)));
                }
            }
        }
        return listItemsGenree;
    }

    /**
     * Элемент следующей страницы
     *
     * @return Элемент следующей страницы
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemNextPage() {
        currentPage++;
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_MUSICS_NEXT_PAGE)
                .setTitle("Next page " + currentPage)
                .setSubtitle("Summ pages: " + page)
                .setIconUri(Uri.parse("android.resource://com.lanvedex.play/drawable/ic_action_next"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Элемент возврата к списку жанров
     *
     * @return Элемент возврата к списку жанров
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemPrewPage() {
        currentPage++;
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_MUSICS_PREW_PAGE)
                .setTitle("Back")
                .setSubtitle("to genres")
                .setIconUri(Uri.parse("android.resource://com.lanvedex.play/drawable/ic_action_prev"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Получить элемент списка книг
     *
     * @return Элемент списка книг
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForGenre(final RecyclerItem recyclerItem) {
        final MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(recyclerItem.getUrl())
                .setTitle(recyclerItem.getTitle())
                .setSubtitle(recyclerItem.getAutor1())
                .setIconUri(Uri.parse("android.resource://com.lanvedex.play/drawable/book"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Получить элемент списка жанров
     *
     * @return Элемент списка жанров
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForRoot(final RecyclerItem recyclerItem) {
        final MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(recyclerItem.getUrl())
                .setTitle(recyclerItem.getTitle())
                .setSubtitle("Audiobooks for " + recyclerItem.getTitle())
                .setIconUri(Uri.parse("android.resource://com.lanvedex.play/drawable/books"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Получить список для воспроизведения
     *
     * @return Коллекцию глав текущей книги для воспроизведения
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsBook() {
        List<MediaItem> currentPlaylistItems = new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> listResult = new ArrayList<>();
        try {
            currentPlaylistItems = getPlaylistManager().getMediaItems();
        } catch (Exception e) {
            currentPlaylistItems = new ArrayList<>();
        }
        if (currentPlaylistItems != null && currentPlaylistItems.size() > 0) {
            listResult.add(createBrowsableMediaItemPrewPage());
            for (MediaItem item : currentPlaylistItems) {
                listResult.add(createMediaItem(item));
            }
        }
        return listResult;
    }

    /**
     * Получить список книг
     *
     * @return Коллекцию для отображения списка книг
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsBooks() {
        final List<MediaBrowserCompat.MediaItem> books = new ArrayList<>();
        if (listItems != null && listItems.size() > 0) {
            for (RecyclerItem item : listItems) {
                books.add(createBrowsableMediaItemForGenre(item));
            }
            if (currentPage < page && page > 1 && !onepage)
                books.add(createBrowsableMediaItemNextPage());
        }
        return books;
    }

    /**
     * Получить список жанров
     *
     * @return Коллекцию для отображения списка жанров
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsGenre() {
        final List<MediaBrowserCompat.MediaItem> genre = new ArrayList<>();
        if (listItemsGenree.size() == 0) listItemsGenree = getGenre();
        for (RecyclerItem item : listItemsGenree) {
            genre.add(createBrowsableMediaItemForRoot(item));
        }
        return genre;
    }

    /**
     * Plays the first chapter whose title contains the query, ignoring case, or the first chapter
     * when none match; an empty query or an empty playlist does nothing.
     */
    @Override
    public void search(@NotNull final String query) {
        if (TextUtils.isEmpty(query)) return;
        if (getPlaylistManager().getMediaItems() != null && getPlaylistManager().getMediaItems().size() > 0) {
            List<MediaItem> mediaItemList = getPlaylistManager().getMediaItems();
            MediaItem result = null;
            if (!mediaItemList.isEmpty()) {
                for (MediaItem item : mediaItemList) {
                    if (TextUtils.isEmpty(item.getTitle())) continue;
                    if (item.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        result = item;
                        break;
                    }
                }
                if (result == null) result = mediaItemList.get(0);
            }
            if (result != null) {
                // Ids of 1 or more are reduced by one to give the playlist position; for example,
                // id 3 plays position 2, and id 0 stays 0.
                int currentIndex = (int) result.getId();
                if (currentIndex >= 1) currentIndex = currentIndex - 1;
                getPlaylistManager().setCurrentPosition(currentIndex);
                getPlaylistManager().play(0, false);
            }
        }
    }

}
