/*
 * Defines a Realm-persisted record for one book: its short description, title, cover image URL,
 * page URL, one author name with that author's link, and a Realm list of linked Playsong entries.
 * The public getters and setters never touch the fields directly; they go through the
 * realmGet$/realmSet$ accessor pairs declared at the end of the class. Realm's generated proxy
 * subclass overrides those pairs for objects stored in a Realm, so the same calls work both for
 * managed records and for plain in-memory instances.
 */
package com.lanvedex.play.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_lanvedex_play_model_bookRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Implementing the generated proxy interface fixes the realmGet$/realmSet$ names that Realm's
 * proxy overrides for managed objects.
 */
public class book extends RealmObject implements com_lanvedex_play_model_bookRealmProxyInterface {
    public String KratkoeOpisanie;
    public String titleBook;
    public String urlImage;
    public String urlBook;
    public String autor1;
    public String autor1Href;
    /**
     * Links this book to its Playsong entries. There is a public getter for it but no public
     * setter, so callers change the list itself rather than replace it.
     */
    public RealmList<Playsong> realmList;

    /**
     * Each public accessor calls the matching realmGet$/realmSet$ method instead of the field, so
     * a managed proxy can serve the stored value in place of the Java field.
     */
    public String getAutor1() {
        return realmGet$autor1();
    }

    public void setAutor1(String autor1) {
        realmSet$autor1(autor1);
    }

    public String getAutor1Href() {
        return realmGet$autor1Href();
    }

    public void setAutor1Href(String autor1Href) {
        realmSet$autor1Href(autor1Href);
    }

    /**
     * When the instance is a generated proxy, it is given its Realm object context at
     * construction. Plain instances skip this step and use only their own fields.
     */
    public book() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmList<Playsong> getRealmList() {
        return realmGet$realmList();
    }

    public void setKratkoeOpisanie(String kratkoeOpisanie) {
        realmSet$KratkoeOpisanie(kratkoeOpisanie);
    }

    public void setUrlImage(String urlImage) {
        realmSet$urlImage(urlImage);
    }

    public void setTitleBook(String titleBook) {
        this.realmSet$titleBook(titleBook);
    }

    public String getKratkoeOpisanie() {
        return realmGet$KratkoeOpisanie();
    }

    public String getUrlImage() {
        return realmGet$urlImage();
    }

    public String getTitleBook() {
        return realmGet$titleBook();
    }

    public String getUrlBook() {
        return realmGet$urlBook();
    }

    public void setUrlBook(String urlBook) {
        realmSet$urlBook(urlBook);
    }

    /**
     * On an unmanaged instance, these accessor pairs are the only storage. Each one reads or
     * writes its field directly, with no check for null.
     */
    @Override
    public String realmGet$KratkoeOpisanie() {
        return this.KratkoeOpisanie;
    }

    @Override
    public void realmSet$KratkoeOpisanie(String value) {
        this.KratkoeOpisanie = value;
    }

    @Override
    public String realmGet$titleBook() {
        return this.titleBook;
    }

    @Override
    public void realmSet$titleBook(String value) {
        this.titleBook = value;
    }

    @Override
    public String realmGet$urlImage() {
        return this.urlImage;
    }

    @Override
    public void realmSet$urlImage(String value) {
        this.urlImage = value;
    }

    @Override
    public String realmGet$urlBook() {
        return this.urlBook;
    }

    @Override
    public void realmSet$urlBook(String value) {
        this.urlBook = value;
    }

    @Override
    public String realmGet$autor1() {
        return this.autor1;
    }

    @Override
    public void realmSet$autor1(String value) {
        this.autor1 = value;
    }

    @Override
    public String realmGet$autor1Href() {
        return this.autor1Href;
    }

    @Override
    public void realmSet$autor1Href(String value) {
        this.autor1Href = value;
    }

    @Override
    public RealmList realmGet$realmList() {
        return this.realmList;
    }

    @Override
    public void realmSet$realmList(RealmList value) {
        this.realmList = value;
    }
}
