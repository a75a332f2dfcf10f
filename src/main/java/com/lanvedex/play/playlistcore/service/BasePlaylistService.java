/*
 * Binds two sources of control to one playlist handler that is built when it is first needed: the
 * manager's request intents and the media session's transport callbacks. onCreate makes the
 * session, installs the callback and publishes the session token. After that, onStartCommand
 * dispatches intents by action and the callback forwards controls, both through
 * getPlaylistHandler. The handler receives the service and session during setup, so it must not be
 * requested before onCreate has set mediaSession. onDestroy releases the session and clears the
 * handler reference.
 */
package com.lanvedex.play.playlistcore.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.lanvedex.play.playlistcore.api.PlaylistItem;
import com.lanvedex.play.playlistcore.components.playlisthandler.PlaylistHandler;
import com.lanvedex.play.playlistcore.manager.BasePlaylistManager;

/**
 * A media browser service that owns the media session and the playlist handler. The manager's
 * request intents and the session's transport controls both end in the handler.
 */
public abstract class BasePlaylistService<I extends PlaylistItem, M extends BasePlaylistManager<I>> extends MediaBrowserServiceCompat {

    /**
     * Null before onCreate; released in onDestroy.
     */
    protected MediaSessionCompat mediaSession;
    private PlaylistHandler<I> playlistHandler;

    public abstract M getPlaylistManager();

    public abstract PlaylistHandler<I> newPlaylistHandler();

    /**
     * Plays what the query asks for; reached from the session's play-from-search.
     */
    public abstract void search(String query);

    public PlaylistHandler<I> getPlaylistHandler() {
        // Building and calling setup together means setup runs once for each handler, before any
        // other call to it.
        if (playlistHandler == null) {
            playlistHandler = newPlaylistHandler();
            playlistHandler.setup(this, mediaSession);
        }
        return playlistHandler;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        mediaSession.setCallback(new SessionCallback());
        // Publishing the token is what lets media browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY asks the system
        // not to recreate the service after killing it.
        if (intent != null && intent.getAction() != null) {
            handleRequest(intent);
        }
        return START_NOT_STICKY;
    }

    protected void handleRequest(Intent intent) {
        // Unknown actions match no case and do nothing.
        switch (intent.getAction()) {
            case BasePlaylistManager.ACTION_PLAY:
                getPlaylistHandler().startItemPlayback(intent.getLongExtra(BasePlaylistManager.EXTRA_POSITION, 0),
                        intent.getBooleanExtra(BasePlaylistManager.EXTRA_START_PAUSED, false));
                break;
            case BasePlaylistManager.ACTION_PLAY_PAUSE:
                getPlaylistHandler().togglePlayback();
                break;
            case BasePlaylistManager.ACTION_NEXT:
                getPlaylistHandler().next();
                break;
            case BasePlaylistManager.ACTION_PREVIOUS:
                getPlaylistHandler().previous();
                break;
            case BasePlaylistManager.ACTION_SEEK:
                getPlaylistHandler().seek(intent.getLongExtra(BasePlaylistManager.EXTRA_POSITION, 0));
                break;
            case BasePlaylistManager.ACTION_STOP:
                getPlaylistHandler().stop();
                // Only this stop ends the service as well; the session's onStop stops playback but
                // leaves the service running.
                stopSelf();
                break;
        }
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        // Only the reference is cleared; no handler method runs here.
        playlistHandler = null;
        super.onDestroy();
    }

    /**
     * Controls from connected media controllers arrive here and reach the same handler as the
     * intents.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            getPlaylistHandler().play();
        }

        @Override
        public void onPause() {
            // Session pauses are always passed on as non-transient.
            getPlaylistHandler().pause(false);
        }

        @Override
        public void onSkipToNext() {
            getPlaylistHandler().next();
        }

        @Override
        public void onSkipToPrevious() {
            getPlaylistHandler().previous();
        }

        @Override
        public void onSeekTo(long pos) {
            getPlaylistHandler().seek(pos);
        }

        @Override
        public void onStop() {
            getPlaylistHandler().stop();
        }

        /**
         * A browser's playable item has the item's id as its media id.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            int position;
            try {
                // A media id that is not a decimal long is ignored; for example, "42" finds the
                // first item whose id is 42.
                position = getPlaylistManager().getPositionForItem(Long.parseLong(mediaId));
            } catch (NumberFormatException e) {
                return;
            }
            // An unknown id gives -1 and changes nothing; a match moves the manager's position and
            // plays that item from 0.
            if (position >= 0) {
                getPlaylistManager().setCurrentPosition(position);
                getPlaylistHandler().startItemPlayback(0, false);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            search(query);
        }
    }
}
