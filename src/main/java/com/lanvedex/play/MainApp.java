/*
 * Sets up process-wide services when the application starts and hands shared media and download
 * objects to the rest of the app. onCreate starts crash reporting, Realm, push notifications, ads,
 * the user agent, the security provider and the playlist manager, then builds an OkHttp client
 * whose TLS trust comes from a copy of the system CA store. Playback and downloads reach the
 * network through buildHttpDataSourceFactory, which prefers that client. The download directory,
 * the SimpleCache inside it, the ExoPlayer database provider, the DownloadManager and the
 * DownloadTracker are created on first request and then reused from fields. Most setup steps catch
 * their own exceptions, so one failing step leaves the others running.
 */
package com.lanvedex.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.helper.DownloadTracker;
import com.lanvedex.play.helper.MusicDns;
import com.lanvedex.play.helper.Tls12SocketFactory;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.security.ProviderInstaller;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class MainApp extends MultiDexApplication {
    public PlaylistManager playlistManager;
    /**
     * Sent as the User-Agent by both HTTP data source factories; this fixed value applies until
     * onCreate replaces it with the WebView default, and is set again if creating a WebView
     * throws.
     */
    public String userAgentDownload = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";

    /**
     * Subfolder of getDownloadDirectory() that holds the SimpleCache where downloaded media is
     * stored.
     */
    public static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    /**
     * Names of legacy action files in the download directory; initDownloadManager migrates them
     * into the download index and deletes them.
     */
    public static final String DOWNLOAD_ACTION_FILE = "actions";
    /**
     * Entries from this file are imported as completed downloads, unlike those from
     * DOWNLOAD_ACTION_FILE.
     */
    public static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";

    /**
     * Resolved once by getDownloadDirectory and reused after that; null until its first call.
     */
    public File downloadDirectory;
    public Cache downloadCache;
    public DownloadManager downloadManager;
    public DownloadTracker downloadTracker;
    /**
     * Default shared preferences; getDownloadDirectory fills it if still null and keeps the chosen
     * path under the "directorio" key.
     */
    public SharedPreferences prefs;
    public DatabaseProvider databaseProvider;

    /**
     * Opens Android's CA store and loads it, which a KeyStore needs before its entries can be
     * read. Returns null if the store type is unavailable; if only loading fails, the returned
     * store is non-null but unloaded, and reading its aliases later throws.
     */
    public static KeyStore getSystemCAKeyStore() {
        KeyStore systemCA = null;
        try {
            systemCA = KeyStore.getInstance("AndroidCAStore");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        try {
            if (systemCA != null) {
                systemCA.load(null, null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return systemCA;
    }

    // Copies the system CA certificates into a fresh key store and builds trust managers from it.
    private TrustManager[] getTrustManagers() {
        // Null is returned when the copy cannot be loaded, the alias list cannot be read, or trust
        // managers cannot be obtained; initClient then leaves its SSLContext uninitialized.
        TrustManager[] trustManagers = null;
        try {
            KeyStore systemCA = getSystemCAKeyStore();

            KeyStore keyStore = null;
            try {
                // A default-type store loaded from null input starts empty and receives the
                // copies; if it cannot be loaded the method gives up with null.
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (keyStore != null) {
                try {
                    keyStore.load(null, null);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    return null;
                }
            }

            if (systemCA != null) {
                try {
                    Enumeration<String> aliases = systemCA.aliases();
                    while (aliases.hasMoreElements()) {
                        // Each alias is handled in its own try, so one unreadable or non-X.509
                        // entry is skipped while the rest are still copied; the copy can therefore
                        // be partial.
                        try {
                            String alias = null;
                            try {
                                alias = aliases.nextElement();
                            } catch (Exception ignored) {
                            }
                            X509Certificate certificate = null;
                            try {
                                if (alias != null && !alias.isEmpty()) {
                                    certificate = (X509Certificate) systemCA.getCertificate(alias);
                                }
                            } catch (Exception ignored) {
                                certificate = null;
                            }
                            if (keyStore != null && certificate != null) {
                                try {
                                    keyStore.setCertificateEntry(alias, certificate);
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                } catch (Exception e) {
                    // The system store could not be read (it failed to load): trust managers from
                    // the empty copy would reject every server, so the default TLS is kept.
                    Crashlytics.logException(e);
                    return null;
                }
            }

            // Trust managers use the platform's default algorithm over the copied certificates; if
            // init fails, getTrustManagers throws and the method returns null.
            TrustManagerFactory tmf = null;
            try {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            } catch (Exception ignored) {
            }
            if (tmf != null && keyStore != null) {
                try {
                    tmf.init(keyStore);
                } catch (Exception ignored) {
                }

                try {
                    trustManagers = tmf.getTrustManagers();
                } catch (Exception ignored) {
                    return null;
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return trustManagers;
    }

    /**
     * Builds the client builder with 60-second connect, read and write timeouts, redirects
     * followed, retries on connection failure and the MusicDns resolver. When a socket factory is
     * available it also installs one from an SSLContext initialized with getTrustManagers();
     * otherwise the platform TLS defaults apply.
     */
    private OkHttpClient.Builder initClient() {
        OkHttpClient.Builder builderClient = null;
        TrustManager[] trustManagers = null;
        try {
            trustManagers = getTrustManagers();
        } catch (Exception ignored) {
        }
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (sslContext != null && trustManagers != null) {
            try {
                sslContext.init(null, trustManagers, null);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        SSLSocketFactory sslSocketFactory = null;
        // API 16 to 21 wrap the context's socket factory in Tls12SocketFactory; API 22 and later,
        // and versions below 16, use it unwrapped. For example SDK 19 takes the wrapped path and
        // SDK 22 does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (sslContext != null) {
                sslSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
            }
        } else {
            if (sslContext != null) {
                sslSocketFactory = sslContext.getSocketFactory();
            }
        }

        // Both branches use ConnectionPool(0, 1, NANOSECONDS): zero idle connections with a
        // one-nanosecond keep-alive, so finished connections are not kept for reuse.
        if (sslSocketFactory != null) {
            // The first trust manager is cast to X509TrustManager and handed to OkHttp together
            // with the socket factory.
            builderClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .dns(new MusicDns())
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
        } else {
            builderClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .dns(new MusicDns())
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
        }

        return builderClient;
    }

    /**
     * Stays null when initClient or build throws in onCreate; buildHttpDataSourceFactory checks
     * for that.
     */
    public OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            MultiDex.install(MainApp.this);
        } catch (Exception ignored) {
        }

        try {
            // Crashlytics is started before the steps below that report failures through
            // Crashlytics.logException.
            Fabric.with(this, new Crashlytics());
        } catch (Exception ignored) {
        }
        try {
            Realm.init(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            // The handler runs when a push notification is opened. A notification with exactly
            // this title opens its launch URL in an ACTION_VIEW activity, or does nothing if it
            // has no URL; any other notification brings MainActivity to the front.
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the Application
            // context, not on an Activity.
            OneSignal.startInit(this).autoPromptLocation(false)
                    .setNotificationOpenedHandler(result -> {
                        if (result != null) {
                            String title = result.notification.payload.title;
                            if (title != null && title.equals("ДляпользователейAudiobooks!")) {
                                try {
                                    if (result.notification.payload.launchURL != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(result.notification.payload.launchURL));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                        }
                        try {
                            Intent intent = new Intent(MainApp.this.getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    })
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                    .disableGmsMissingPrompt(true)
                    .filterOtherGCMReceivers(true)
                    .init();
        } catch (Exception ignored) {
        }

        try {
            OneSignal.provideUserConsent(true);
        } catch (Exception ignored) {
        }

        try {
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        } catch (Exception ignored) {
        }

        try {
            // A throwaway WebView supplies the device's default browser user agent; creating it
            // must happen on the main thread, where onCreate runs.
            userAgentDownload = new WebView(MainApp.this).getSettings().getUserAgentString();
        } catch (Exception e) {
            userAgentDownload = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        }

        try {
            // Updates the security provider only when Play services are reported available; it
            // runs before initClient, so the SSLContext created there is obtained after any
            // provider update.
            if (Util.getInstance().isGPServicesAvailable(MainApp.this)) {
                try {
                    ProviderInstaller.installIfNeeded(MainApp.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        } catch (Exception ignored) {
        }
        // getPlaylistManager returns null until this line has run.
        playlistManager = new PlaylistManager(MainApp.this);

        try {
            // The client is built last, after the provider update; any exception here leaves
            // okHttpClient null.
            OkHttpClient.Builder okHttpClientBuilder = initClient();
            okHttpClient = okHttpClientBuilder.build();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds an {@link HttpDataSource.Factory} using {@code userAgentDownload}. Uses the OkHttp
     * client when it was built, otherwise falls back to {@link DefaultHttpDataSourceFactory}.
     *
     * @return A new HttpDataSource factory.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        if (okHttpClient != null) {
            return new OkHttpDataSourceFactory(okHttpClient, userAgentDownload);
        }
        // DefaultHttpDataSourceFactory uses the platform HTTP stack with the library's own
        // timeouts, not the client's 60-second ones.
        return new DefaultHttpDataSourceFactory(userAgentDownload);
    }

    /**
     * Returns a read-only cache data source factory backed by the download cache.
     *
     * @return A {@link CacheDataSourceFactory}.
     */
    public DataSource.Factory buildDataSourceFactory() {
        // DefaultDataSourceFactory sends http(s) URIs to the HTTP factory and handles local
        // schemes such as file and content itself; the result is wrapped so cached downloads are
        // read first.
        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    /**
     * Lazily creates one ExoDatabaseProvider; not synchronized itself, but every caller in this
     * class holds the MainApp lock.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }
        return databaseProvider;
    }

    /**
     * Synchronized so that only one SimpleCache is created for the folder, since SimpleCache
     * refuses a second instance on a folder already in use. NoOpCacheEvictor never removes
     * content, so downloads stay until deleted explicitly.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(downloadContentDirectory,
                            new NoOpCacheEvictor(),
                            getDatabaseProvider());
        }
        return downloadCache;
    }

    /**
     * Returns a directory for storing content for which a download is initiated.
     *
     * @return the downloads directory.
     */
    public File getDownloadDirectory() {
        // Resolved on first call: external app files dir, else internal files dir, else the app's
        // data dir. The path stored under "directorio" then wins if it names an existing
        // directory; if the key is missing, the computed path is stored. Example: a first run
        // stores the external files path and returns it; a later run with "directorio" set to an
        // existing folder returns that folder, while a deleted folder falls back to the computed
        // path.
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
            if (downloadDirectory == null) {
                downloadDirectory = new File(getApplicationInfo().dataDir);
            }
            if (prefs != null) {
                if (!prefs.contains("directorio")) {
                    prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                }
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.this);
                    if (prefs != null) {
                        if (!prefs.contains("directorio")) {
                            prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                        } else {
                            File localStorage = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                            if (localStorage.isDirectory() && localStorage.exists()) {
                                downloadDirectory = localStorage;
                            }
                        }
                    }
                } else if (!prefs.contains("directorio")) {
                    prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                } else {
                    File localStorage = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                    if (localStorage.isDirectory() && localStorage.exists()) {
                        downloadDirectory = localStorage;
                    }
                }
            } else {
                // prefs is loaded from the default shared preferences here when nothing has set it
                // yet.
                prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.this);
                if (!prefs.contains("directorio")) {
                    prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                }
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.this);
                    if (prefs != null) {
                        if (!prefs.contains("directorio")) {
                            prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                        } else {
                            File localStorage = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                            if (localStorage.exists() && localStorage.isDirectory()) {
                                downloadDirectory = localStorage;
                            }
                        }
                    }
                } else if (!prefs.contains("directorio")) {
                    prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                } else {
                    File localStorage = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                    if (localStorage.exists() && localStorage.isDirectory()) {
                        downloadDirectory = localStorage;
                    }
                }

            }
        }
        return downloadDirectory;
    }

    /**
     * Builds the whole download stack once under the MainApp lock. The legacy action files are
     * migrated into the index before DownloadManager is constructed, so the manager starts with
     * those downloads already in the index.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
            upgradeActionFile(DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);
            // Downloaders use a CacheDataSource over the download cache with the HTTP factory as
            // upstream.
            DefaultDownloaderFactory downloaderFactory =
                    new DefaultDownloaderFactory(new CacheDataSource.Factory().setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory()));
            downloadManager = new DownloadManager(this, downloadIndex, downloaderFactory);
            // The tracker gets the read-only cached factory from buildDataSourceFactory, not the
            // downloader's factory.
            downloadTracker = new DownloadTracker(/* context= */ this, buildDataSourceFactory(), downloadManager);
        }
    }

    /**
     * Imports one legacy action file into the index and deletes it, also deleting it when it
     * cannot be parsed because deleteOnFailure is true. An IOException is only logged, so the
     * manager is still built.
     */
    private void upgradeActionFile(
            String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
        try {
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    /* deleteOnFailure= */ true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Both getters run the same one-time setup, so whichever is called first creates the manager
     * and the tracker together.
     */
    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Cache hits are read from disk with FileDataSourceFactory; a null write sink factory means
     * data fetched from upstream is not added to the cache. FLAG_IGNORE_CACHE_ON_ERROR makes a
     * cache read error fall back to upstream instead of failing.
     */
    public static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }

    /**
     * Returns the instance made in onCreate; null before onCreate has run.
     */
    public PlaylistManager getPlaylistManager() {
        return playlistManager;
    }
}
