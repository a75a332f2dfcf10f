/*
 * Holds one position and duration pair in milliseconds. The constructor goes through update, so
 * both fields are always set together.
 */
package com.lanvedex.play.playlistcore.data;

/**
 * Position and duration of the current item, in ms.
 */
public class MediaProgress {
    private long position;
    private long duration;

    public MediaProgress(long position, long duration) {
        update(position, duration);
    }

    public void update(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }
}
