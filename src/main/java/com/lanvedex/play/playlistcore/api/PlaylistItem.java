package com.lanvedex.play.playlistcore.api;

/**
 * One entry of a playlist, as the handler, the players and the image provider see it.
 */
public interface PlaylistItem {
    long getId();

    boolean getDownloaded();

    String getDownloadedMediaUri();

    int getMediaType();

    String getMediaUrl();

    String getThumbnailUrl();

    String getArtworkUrl();

    String getTitle();

    String getAlbum();

    String getArtist();
}
