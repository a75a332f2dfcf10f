package com.lanvedex.play.playlistcore.components.image;

import android.graphics.Bitmap;

import com.lanvedex.play.playlistcore.api.PlaylistItem;

/**
 * Images for the playback notification and the media session.
 */
public interface ImageProvider<I extends PlaylistItem> {
    int getNotificationIconRes();

    Bitmap getLargeNotificationImage();

    int getRemoteViewIconRes();

    Bitmap getRemoteViewArtwork();

    /**
     * Called when the current item changes; loading may finish later.
     */
    void updateImages(I item);
}
