// Stands in for Realm Java's RealmQuery (io.realm; Realm's native runtime does not load on the JVM):
// String conditions on a model's fields, read by name, all of which must hold.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private final List<Boolean> exact = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, value, false);
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                found.add(row);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                return row;
            }
        }
        return null;
    }

    private RealmQuery<E> add(String fieldName, String value, boolean isExact) {
        fields.add(fieldName);
        values.add(value);
        exact.add(isExact);
        return this;
    }

    private boolean matches(E row) {
        for (int i = 0; i < fields.size(); i++) {
            Object stored = fieldValue(row, fields.get(i));
            String value = values.get(i);
            if (exact.get(i)) {
                if (stored == null ? value != null : !stored.equals(value)) {
                    return false;
                }
            } else if (!(stored instanceof String) || value == null || !((String) stored).contains(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only direct Java fields are found by reflection: a dotted link path, which Realm accepts,
     * finds no field here, and an unknown name throws only when the query runs, whereas Realm
     * rejects it already in equalTo or contains.
     */
    private static Object fieldValue(Object row, String name) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(row);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + row.getClass().getName());
    }
}
