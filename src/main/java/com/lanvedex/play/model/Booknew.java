package com.lanvedex.play.model;

/**
 * One item of the "search" array of the search API, filled by Gson. The field names are the JSON
 * keys.
 */
public class Booknew {
    public String author;
    public String title;
    public String bookUrl;
    public String image;

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public String getImage() {
        return image;
    }
}
