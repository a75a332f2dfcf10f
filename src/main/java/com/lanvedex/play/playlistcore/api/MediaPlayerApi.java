package com.lanvedex.play.playlistcore.api;

/**
 * What a media player offers the playlist handler. All calls are made on the main thread, and the
 * listener is called on it.
 */
public interface MediaPlayerApi<I extends PlaylistItem> {

    /**
     * Loads the item and prepares it, starting at positionMs; playback begins once prepared when
     * playWhenReady is true.
     */
    void playItem(I item, long positionMs, boolean playWhenReady);

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long positionMs);

    /**
     * True while playback is wanted and the player is buffering or ready.
     */
    boolean isPlaying();

    long getCurrentPosition();

    /**
     * The duration in ms, or 0 while unknown.
     */
    long getDuration();

    void setListener(Listener listener);

    interface Listener {
        /**
         * The player is ready: after preparing, after a seek, or when play/pause changed while
         * ready.
         */
        void onReady();

        void onCompletion();

        void onError();
    }
}
