/*
 * Keeps a playlist and an index into it, and moves that index forward and back within the list's
 * bounds. It turns playback requests into explicit intents that start the configured service
 * class. The playlist handler reads the current item, the shared progress object and the player
 * list from here. It reports state and item changes back, and those are passed on to every
 * registered listener. Stored positions are never checked; getCurrentItem returns null for any
 * position outside the list.
 */
package com.lanvedex.play.playlistcore.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.lanvedex.play.playlistcore.api.MediaPlayerApi;
import com.lanvedex.play.playlistcore.api.PlaylistItem;
import com.lanvedex.play.playlistcore.data.MediaProgress;
import com.lanvedex.play.playlistcore.data.PlaybackState;
import com.lanvedex.play.playlistcore.listener.PlaylistListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the playlist, the current position, the listeners and the media players. Playback requests
 * go to the playlist service as intents with the actions below.
 */
public abstract class BasePlaylistManager<I extends PlaylistItem> {
    /**
     * The service's handleRequest switches on these exact constants, and the notification's
     * buttons send some of them as pending intents.
     */
    public static final String ACTION_PLAY = "com.lanvedex.play.playlistcore.action.PLAY";
    public static final String ACTION_PLAY_PAUSE = "com.lanvedex.play.playlistcore.action.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.lanvedex.play.playlistcore.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.lanvedex.play.playlistcore.action.PREVIOUS";
    public static final String ACTION_SEEK = "com.lanvedex.play.playlistcore.action.SEEK";
    public static final String ACTION_STOP = "com.lanvedex.play.playlistcore.action.STOP";
    /**
     * long, ms: the start position for ACTION_PLAY, the target for ACTION_SEEK.
     */
    public static final String EXTRA_POSITION = "com.lanvedex.play.playlistcore.extra.POSITION";
    /**
     * boolean, for ACTION_PLAY.
     */
    public static final String EXTRA_START_PAUSED = "com.lanvedex.play.playlistcore.extra.START_PAUSED";

    protected final Application application;
    protected final Class<? extends Service> mediaServiceClass;

    /**
     * Null until setParameters runs; getItemCount counts null as 0, so the bounds checks below
     * work before any list is set.
     */
    private List<I> items;
    /**
     * Not clamped: setParameters and setCurrentPosition store any int, including the -1 that
     * getPositionForItem can return.
     */
    private int currentPosition;
    private long id;
    /**
     * Listeners are called on a copy of this list, so a listener can register or unregister during
     * a callback without a ConcurrentModificationException.
     */
    private final List<PlaylistListener<I>> playlistListeners = new ArrayList<>();
    /**
     * Private and without an add method, so players are added through the list that
     * getMediaPlayers returns; the handler plays through element 0.
     */
    private final List<MediaPlayerApi<I>> mediaPlayers = new ArrayList<>();
    /**
     * One instance for the manager's life: the handler updates it in place and resumes from its
     * stored position.
     */
    private final MediaProgress currentProgress = new MediaProgress(0, 0);

    public BasePlaylistManager(Application application, Class<? extends Service> mediaServiceClass) {
        this.application = application;
        this.mediaServiceClass = mediaServiceClass;
    }

    /**
     * The list is kept by reference, not copied, so the caller's later changes show here; the
     * start index is not checked.
     */
    public void setParameters(List<I> items, int startIndex) {
        this.items = items;
        setCurrentPosition(startIndex);
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Null when nothing is loaded or the position is outside the list.
     */
    public I getCurrentItem() {
        // With 3 items, positions 0 to 2 return an item, while -1 or 3 return null, as does every
        // position when items is null (count 0).
        if (currentPosition >= 0 && currentPosition < getItemCount()) {
            return items.get(currentPosition);
        }
        return null;
    }

    /**
     * The position of the first item with that id, or -1.
     */
    public int getPositionForItem(long itemId) {
        // A linear scan that stops at the first match, so duplicate ids resolve to the lowest
        // position.
        for (int position = 0; position < getItemCount(); position++) {
            if (items.get(position).getId() == itemId) {
                return position;
            }
        }
        return -1;
    }

    public boolean isNextAvailable() {
        // With 3 items, position 1 gives 2 < 3, so there is a next item; position 2 gives 3 < 3,
        // so there is none.
        return currentPosition + 1 < getItemCount();
    }

    public boolean isPreviousAvailable() {
        // The count check makes a positive position report no previous item when the list is empty
        // or null.
        return currentPosition > 0 && getItemCount() > 0;
    }

    /**
     * Moves to the next item, if any, and returns the current item.
     */
    public I next() {
        // At the last item the position stays put and the same item is returned again.
        if (isNextAvailable()) {
            currentPosition++;
        }
        return getCurrentItem();
    }

    public I previous() {
        if (isPreviousAvailable()) {
            currentPosition--;
        }
        return getCurrentItem();
    }

    /**
     * Starts the current item at seekPosition (ms) through the service.
     */
    public void play(long seekPosition, boolean startPaused) {
        // With no current item no intent is sent, so the service is not started.
        if (getCurrentItem() == null) {
            return;
        }
        // The service reads both extras with defaults of 0 and false, so an intent without them
        // starts at 0 and plays.
        sendRequest(buildRequestIntent(ACTION_PLAY)
                .putExtra(EXTRA_POSITION, seekPosition)
                .putExtra(EXTRA_START_PAUSED, startPaused));
    }

    public void invokePausePlay() {
        sendRequest(buildRequestIntent(ACTION_PLAY_PAUSE));
    }

    public void invokeSeekEnded(long seekPosition) {
        sendRequest(buildRequestIntent(ACTION_SEEK).putExtra(EXTRA_POSITION, seekPosition));
    }

    public Intent buildRequestIntent(String action) {
        return new Intent(application, mediaServiceClass).setAction(action);
    }

    protected void sendRequest(Intent intent) {
        // startService also creates the service if it is not running; the method is protected and
        // can be overridden.
        application.startService(intent);
    }

    public MediaProgress getCurrentProgress() {
        return currentProgress;
    }

    public List<MediaPlayerApi<I>> getMediaPlayers() {
        return mediaPlayers;
    }

    public void registerPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.add(listener);
    }

    public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
        // List.remove drops only the first equal entry, so a listener added twice is still called
        // once afterwards.
        playlistListeners.remove(listener);
    }

    /**
     * Called by the playlist handler; tells every registered listener.
     */
    public void onPlaybackStateChanged(PlaybackState playbackState) {
        // Each listener's boolean result is ignored, and every listener is called.
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            listener.onPlaybackStateChanged(playbackState);
        }
    }

    public void onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious) {
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            listener.onPlaylistItemChanged(currentItem, hasNext, hasPrevious);
        }
    }
}
