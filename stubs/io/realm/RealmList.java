// Stands in for Realm Java's RealmList (io.realm; Realm's native runtime does not load on the JVM): a
// plain list, stored inside the object that holds it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
