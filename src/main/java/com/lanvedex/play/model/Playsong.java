package com.lanvedex.play.model;

import io.realm.RealmObject;

/**
 * Realm model for one chapter of a book (book.realmList): its title and audio URL.
 */
public class Playsong extends RealmObject {
    public String title;
    public String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
