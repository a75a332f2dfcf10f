/*
 * Keeps an in-memory map from media URI to its latest ExoPlayer Download record, and adds or
 * removes downloads through BookDownloadService. The constructor fills the map from the download
 * index. After that, an inner listener registered on the DownloadManager keeps it current and
 * notifies every registered Listener after each change or removal. toggleDownload reads the same
 * map through isDownloaded to choose between sending a removal and building a new request with
 * DownloadHelper.
 */
package com.lanvedex.play.helper;

import android.content.Context;
import android.net.Uri;

import com.lanvedex.play.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadTracker implements DownloadManager.Listener {
    public final Context context;
    public final DataSource.Factory dataSourceFactory;
    /**
     * Notifying iterates a snapshot of this copy-on-write set, so a listener may add or remove
     * listeners inside onDownloadsChanged; adding the same listener twice keeps one entry.
     */
    public final CopyOnWriteArraySet<Listener> listeners;
    /**
     * Keyed by the request URI, this holds the most recent Download for each URI, failed ones
     * included, until the manager reports it removed.
     */
    public final HashMap<Uri, Download> trackedDownloadStates;
    public final DownloadIndex downloadIndex;

    public interface Listener {
        void onDownloadsChanged();
    }

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        // Only the application context is stored, so passing an Activity does not keep that
        // Activity referenced here.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        this.listeners = new CopyOnWriteArraySet<>();
        this.trackedDownloadStates = new HashMap<>();
        this.downloadIndex = downloadManager.getDownloadIndex();
        // The inner DownloadManagerListener is what the manager notifies, not this object's own
        // Listener methods; it is registered before loadDownloads reads the index.
        downloadManager.addListener(new DownloadTracker.DownloadManagerListener());
        this.loadDownloads();
    }

    private void startDownload(DownloadRequest downloadRequest) {
        // toggleDownload only reaches here when isDownloaded returned 1, so this repeats the check
        // against the same map; a URI tracked in any state is never re-added.
        if (!this.trackedDownloadStates.containsKey(downloadRequest.uri)) {
            DownloadService.sendAddDownload(this.context, BookDownloadService.class, downloadRequest, false);
        }
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public DownloadRequest getDownloadRequest(Uri uri) {
        Download download = this.trackedDownloadStates.get(uri);
        // A failed download yields null, the same as an untracked URI, so no caller gets a failed
        // request back.
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    public HashMap<Uri, Download> getTrackedDownloadStates() {
        return trackedDownloadStates;
    }

    /**
     * Status codes: 1 means not tracked (or mapped to null), 2 means tracked in any non-failed
     * state such as queued or in progress, and 3 means failed. For example, a URI whose Download
     * has STATE_FAILED returns 3.
     */
    public int isDownloaded(Uri uri) {
        if (trackedDownloadStates.containsKey(uri)) {
            Download download = trackedDownloadStates.get(uri);
            if (download != null && download.state == Download.STATE_FAILED) {
                return 3;
            }
            if (download != null) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * These outer callbacks only forward to the interface defaults; map updates and Listener
     * notifications come from DownloadManagerListener.
     */
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        DownloadManager.Listener.super.onDownloadChanged(downloadManager, download, finalException);
    }

    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        DownloadManager.Listener.super.onDownloadRemoved(downloadManager, download);
    }

    public void onIdle(DownloadManager downloadManager) {
        DownloadManager.Listener.super.onIdle(downloadManager);
    }

    public void onInitialized(DownloadManager downloadManager) {
        DownloadManager.Listener.super.onInitialized(downloadManager);
    }

    public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int i) {
        DownloadManager.Listener.super.onRequirementsStateChanged(downloadManager, requirements, i);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }


    public void toggleDownload(String hash, Uri uri, String extension) {
        // Both 2 and 3 lead to removal, so toggling a failed download clears it rather than
        // retrying. A later toggle starts it afresh once onDownloadRemoved has dropped it from the
        // map.
        if (isDownloaded(uri) == 2 || isDownloaded(uri) == 3) {
            Download download = trackedDownloadStates.get(uri);
            try {
                if (download != null) {
                    // Removal is addressed by the stored request's id, not the URI, and is carried
                    // out by the service; the map changes only when onDownloadRemoved fires.
                    DownloadService.sendRemoveDownload(context, BookDownloadService.class, download.request.id, false);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                // Builds a helper for the URI's stream type with extension renderers off, then a
                // request whose custom data is the UTF-8 bytes of hash. Any exception, including
                // an unsupported type, is logged and no download starts.
                startDownload(
                        getDownloadHelper(uri, extension, new DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF))
                                .getDownloadRequest(Util.getUtf8Bytes(hash))
                );
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private DownloadHelper getDownloadHelper(Uri uri, String extension, RenderersFactory renderersFactory) {
        // Type codes from Util.inferContentType are 0 DASH, 1 SmoothStreaming, 2 HLS, 3 RTSP and
        // 4 progressive. Any other value throws, and toggleDownload catches and logs it.
        int type = Util.inferContentType(uri, extension);
        if (type == C.TYPE_DASH) {
            return DownloadHelper.forDash(context, uri, dataSourceFactory, renderersFactory);
        }
        if (type == C.TYPE_SS) {
            return DownloadHelper.forSmoothStreaming(context, uri, dataSourceFactory, renderersFactory);
        }
        if (type == C.TYPE_HLS) {
            return DownloadHelper.forHls(context, uri, dataSourceFactory, renderersFactory);
        }
        if (type == C.TYPE_OTHER) {
            // Progressive media is built without the dataSourceFactory or the renderers factory.
            return DownloadHelper.forProgressive(context, uri);
        }
        throw new IllegalStateException("Unsupported type: " + type);
    }


    private void loadDownloads() {
        // Try-with-resources closes the cursor even on failure; an IOException partway through
        // leaves the map holding the entries read so far.
        try (DownloadCursor downloadCursor = downloadIndex.getDownloads()) {
            while (downloadCursor.moveToNext()) {
                Download download = downloadCursor.getDownload();
                // A later entry with the same URI overwrites an earlier one.
                trackedDownloadStates.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }


    private class DownloadManagerListener implements DownloadManager.Listener {
        private DownloadManagerListener() {
        }

        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            // Each change replaces the stored Download for its URI before listeners are told, so a
            // listener reading the map sees the latest report.
            trackedDownloadStates.put(download.request.uri, download);
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onDownloadsChanged();
            }
        }

        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            // Dropping the entry makes isDownloaded return 1 again for this URI.
            trackedDownloadStates.remove(download.request.uri);
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((Listener) it.next()).onDownloadsChanged();
            }
        }

        public void onIdle(DownloadManager downloadManager) {
            DownloadManager.Listener.super.onIdle(downloadManager);
        }

        public void onInitialized(DownloadManager downloadManager) {
            DownloadManager.Listener.super.onInitialized(downloadManager);
        }

        public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int i) {
            DownloadManager.Listener.super.onRequirementsStateChanged(downloadManager, requirements, i);
        }
    }

}
