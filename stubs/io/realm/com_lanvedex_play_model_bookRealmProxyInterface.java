// Stands in for the accessor interface that Realm's code generator makes for model.book (io.realm).
package io.realm;

public interface com_lanvedex_play_model_bookRealmProxyInterface {
    String realmGet$KratkoeOpisanie();

    void realmSet$KratkoeOpisanie(String value);

    String realmGet$titleBook();

    void realmSet$titleBook(String value);

    String realmGet$urlImage();

    void realmSet$urlImage(String value);

    String realmGet$urlBook();

    void realmSet$urlBook(String value);

    String realmGet$autor1();

    void realmSet$autor1(String value);

    String realmGet$autor1Href();

    void realmSet$autor1Href(String value);

    RealmList realmGet$realmList();

    void realmSet$realmList(RealmList value);
}
