package com.lanvedex.play.playlistcore.components.playlisthandler;

import android.app.Service;
import android.support.v4.media.session.MediaSessionCompat;

import com.lanvedex.play.playlistcore.api.PlaylistItem;

/**
 * Plays the playlist manager's items for a playlist service. The service calls these on the main
 * thread.
 */
public abstract class PlaylistHandler<I extends PlaylistItem> {

    /**
     * Called once by the service that owns this handler, before any other call.
     */
    public abstract void setup(Service service, MediaSessionCompat mediaSession);

    /**
     * Starts the manager's current item at positionMs.
     */
    public abstract void startItemPlayback(long positionMs, boolean startPaused);

    public abstract void play();

    public abstract void pause(boolean transientPause);

    public abstract void togglePlayback();

    public abstract void next();

    public abstract void previous();

    public abstract void seek(long positionMs);

    public abstract void stop();

    /**
     * Refreshes the notification and the media session's state and metadata.
     */
    public abstract void updateMediaControls();
}
