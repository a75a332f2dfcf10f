package com.lanvedex.play.model;

/**
 * One chapter of a book: a downloaded file (title and url only) or a chapter parsed from the book
 * page.
 */
public class Song {
    public int id;
    public int numberBook;
    public String urlBook;
    public String title;
    public String artist;
    public String urlImage;

    public Song(String title, String urlBook) {
        this.title = title;
        this.urlBook = urlBook;
    }

    /**
     * id is the 0-based index of the chapter on the page and numberBook its 1-based number.
     */
    public Song(int id, int numberBook, String urlBook, String title, String artist, String urlImage) {
        this.id = id;
        this.numberBook = numberBook;
        this.urlBook = urlBook;
        this.title = title;
        this.artist = artist;
        this.urlImage = urlImage;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlBook() {
        return urlBook;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumberBook() {
        return numberBook;
    }

    public String getUrlImage() {
        return urlImage;
    }
}
