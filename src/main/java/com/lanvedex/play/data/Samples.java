/*
 * Holds the records behind MediaItem. Each Sample keeps six string fields marked non-null, an
 * index and a size, all set once by the constructor and read through getters.
 */
package com.lanvedex.play.data;

import androidx.annotation.NonNull;

public class Samples {

    public static class Sample{
        @NonNull
        public final String seriatitle, mediaUrl, title, deklamator, bookfolder, artworkUrl;
        public final long indexplay;
        public final int size;

        /**
         * The parameter order differs from the field order: bookfolder comes first and mediaUrl
         * fourth, so positional calls must follow this signature. indexplay arrives as an int and
         * widens to the long field, so indexes stay within int range.
         */
        public Sample(@NonNull String bookfolder, @NonNull String seriatitle, @NonNull String title,
               @NonNull String mediaUrl, @NonNull String deklamator,
               int indexplay, @NonNull String artworkUrl, int size){
            this.seriatitle = seriatitle;
            this.mediaUrl = mediaUrl;
            this.title = title;
            this.deklamator = deklamator;
            this.bookfolder = bookfolder;
            this.indexplay = indexplay;
            this.artworkUrl = artworkUrl;
            this.size = size;
        }

        @NonNull
        public String getArtworkUrl() {
            return artworkUrl;
        }

        @NonNull
        public String getBookfolder() {
            return bookfolder;
        }

        @NonNull
        public String getDeklamator() {
            return deklamator;
        }

        public long getIndexplay() {
            return indexplay;
        }

        @NonNull
        public String getMediaUrl() {
            return mediaUrl;
        }

        @NonNull
        public String getSeriatitle() {
            return seriatitle;
        }

        public int getSize() {
            return size;
        }

        @NonNull
        public String getTitle() { return title; }

    }
}
