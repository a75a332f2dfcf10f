// Stands in for Realm Java's RealmObjectProxy (io.realm.internal), the type of Realm's generated
// proxies. This store makes no proxies, so no object is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
