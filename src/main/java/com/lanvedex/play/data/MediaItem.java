/*
 * Adapts a Samples.Sample to the PlaylistItem interface, and each getter reads one field of the
 * wrapped sample. getArtworkUrl and getThumbnailUrl return the same URL, and getMediaType returns
 * a constant 1.
 */
package com.lanvedex.play.data;

import com.lanvedex.play.playlistcore.api.PlaylistItem;

public class MediaItem implements PlaylistItem {
    public final Samples.Sample sample;


    public MediaItem(Samples.Sample sample) {
        this.sample = sample;
    }

    @Override
    public String getAlbum() {
        // The album is the sample's title, while getTitle returns the seriatitle field instead.
        return sample.getTitle();
    }

    @Override
    public String getArtist() {
        return sample.getDeklamator();
    }

    @Override
    public String getArtworkUrl() {
        return sample.getArtworkUrl();
    }

    public String getBookFolder() {
        return sample.getBookfolder();
    }

    @Override
    public boolean getDownloaded() {
        // No local copy is ever reported: this returns false and getDownloadedMediaUri returns
        // null.
        return false;
    }

    @Override
    public String getDownloadedMediaUri() {
        return null;
    }

    @Override
    public long getId() {
        // The id is the sample's indexplay, so two samples with equal indexplay share an id.
        return sample.getIndexplay();
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    public String getMediaUrl() {
        return sample.getMediaUrl();
    }

    public int getSize() {
        return sample.getSize();
    }

    @Override
    public String getThumbnailUrl() {
        return sample.getArtworkUrl();
    }

    @Override
    public String getTitle() {
        return sample.getSeriatitle();
    }
}
