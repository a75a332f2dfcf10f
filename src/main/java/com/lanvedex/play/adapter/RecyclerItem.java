/*
 * Holds one listed entry: a title, a link, and optional author, summary, image and progress
 * fields. The constructor used decides which fields are set, and the rest stay null, so any getter
 * may return null.
 */
package com.lanvedex.play.adapter;

public class RecyclerItem {
    public String title;
    public String url;
    public String loadprocent;
    public String autor1;
    public String autor1Href;
    public String kratkoe;
    public String urlImage;

    /**
     * Sets only the title and url, which are the only fields RecyclerAdapterRazdels reads.
     */
    public RecyclerItem(String title, String url) {
        this.url = url;
        this.title = title;
    }

    /**
     * Takes title last and url second to last, unlike the two-argument form; loadprocent stays
     * null.
     */
    public RecyclerItem(String autor1Href, String autor1, String kratkoe, String urlImage, String url, String title) {
        this.autor1Href = autor1Href;
        this.url = url;
        this.urlImage = urlImage;
        this.autor1 = autor1;
        this.kratkoe = kratkoe;
        this.title = title;
    }

    /**
     * Uses the same order as the six-argument form, with loadprocent added in front.
     */
    public RecyclerItem(String loadprocent, String autor1Href, String autor1, String kratkoe, String urlImage, String url, String title) {
        this.loadprocent = loadprocent;
        this.autor1Href = autor1Href;
        this.url = url;
        this.urlImage = urlImage;
        this.autor1 = autor1;
        this.kratkoe = kratkoe;
        this.title = title;
    }

    public String getAutor1() {
        return autor1;
    }

    public String getAutor1Href() {
        return autor1Href;
    }

    public String getKratkoe() {
        return kratkoe;
    }

    public String getLoadprocent() {
        return loadprocent;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setAutor1(String autor1) {
        this.autor1 = autor1;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
