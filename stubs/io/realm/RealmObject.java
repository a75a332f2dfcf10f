// Stands in for Realm Java's RealmObject (io.realm; Realm's native runtime does not load on the JVM):
// the base of stored models. The owning Realm is transient, so it is not written to the file.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        realm.remove(this);
    }
}
