package com.lanvedex.play.playlistcore.listener;

import com.lanvedex.play.playlistcore.api.PlaylistItem;
import com.lanvedex.play.playlistcore.data.PlaybackState;

/**
 * Registered with the playlist manager; called on the main thread.
 */
public interface PlaylistListener<I extends PlaylistItem> {
    boolean onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious);

    boolean onPlaybackStateChanged(PlaybackState playbackState);
}
