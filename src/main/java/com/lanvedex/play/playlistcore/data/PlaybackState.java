/*
 * The playback states that the handler moves between and reports to listeners.
 */
package com.lanvedex.play.playlistcore.data;

public enum PlaybackState {
    RETRIEVING,
    PREPARING,
    PLAYING,
    PAUSED,
    SEEKING,
    STOPPED,
    ERROR
}
