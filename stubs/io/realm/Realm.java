// Stands in for Realm Java's Realm (io.realm; Realm's native runtime does not load on the JVM): a small
// object store. Each configured file lives in the app's files folder under its name and holds JSON: an
// object from model class name to the array of its rows, each row being the model's fields as Gson writes
// them (RealmList fields inside their row). A transaction holds a lock for the file, reads the file again
// if it changed, and writes it when the transaction succeeds; a failed transaction leaves it as it was.
// Queries outside a transaction also read the file again if it changed. Rows are plain model objects.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {
    static Context applicationContext;
    private static final Map<String, Object> locks = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();

    private final RealmConfiguration configuration;
    private final Object lock;
    // The file's text as this instance last read or wrote it; null forces a new read.
    private String loadedText;
    // Rows of the classes not asked for yet, as read from the file.
    private JsonObject stored = new JsonObject();
    private final Map<String, List<RealmObject>> rows = new LinkedHashMap<>();
    private boolean inTransaction;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        lock = locks.computeIfAbsent(configuration.file.getAbsolutePath(), path -> new Object());
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public boolean isEmpty() {
        refresh();
        for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
            if (entry.getValue().getAsJsonArray().size() > 0) {
                return false;
            }
        }
        for (List<RealmObject> list : rows.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        refresh();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a copy of the object and returns that copy, which belongs to this Realm. Only inside a
     * transaction.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        E copy = (E) gson.fromJson(gson.toJsonTree(object), object.getClass());
        copy.realm = this;
        rowsOf(object.getClass()).add(copy);
        return copy;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (lock) {
            load();
            inTransaction = true;
            try {
                transaction.execute(this);
                save();
            } catch (Throwable t) {
                loadedText = null;
                throw t;
            } finally {
                inTransaction = false;
            }
        }
    }

    /**
     * Runs the transaction on a background thread with its own Realm, then posts onSuccess or onError
     * to the looper of the calling thread.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            Throwable failure = null;
            Realm background = Realm.getInstance(configuration);
            try {
                background.executeTransaction(transaction);
            } catch (Throwable t) {
                failure = t;
            } finally {
                background.close();
            }
            final Throwable error = failure;
            if (error == null) {
                if (onSuccess != null) {
                    handler.post(onSuccess::onSuccess);
                }
            } else if (onError != null) {
                handler.post(() -> onError.onError(error));
            }
        }, "RealmAsyncTransaction").start();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        return (List<E>) (List<?>) rowsOf(clazz);
    }

    void remove(RealmObject object) {
        checkInTransaction();
        Iterator<RealmObject> it = rowsOf(object.getClass()).iterator();
        while (it.hasNext()) {
            if (it.next() == object) {
                it.remove();
                return;
            }
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing a Realm is only allowed inside a transaction");
        }
    }

    private List<RealmObject> rowsOf(Class<?> clazz) {
        String name = clazz.getName();
        List<RealmObject> list = rows.get(name);
        if (list == null) {
            list = new ArrayList<>();
            JsonElement saved = stored.remove(name);
            if (saved != null) {
                for (JsonElement row : saved.getAsJsonArray()) {
                    RealmObject object = (RealmObject) gson.fromJson(row, clazz);
                    object.realm = this;
                    list.add(object);
                }
            }
            rows.put(name, list);
        }
        return list;
    }

    private void refresh() {
        if (!inTransaction) {
            synchronized (lock) {
                load();
            }
        }
    }

    private void load() {
        File file = configuration.file;
        String text = "";
        try {
            if (file.exists()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (!text.equals(loadedText)) {
            loadedText = text;
            rows.clear();
            stored = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void save() {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
            out.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, List<RealmObject>> entry : rows.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                array.add(gson.toJsonTree(object));
            }
            out.add(entry.getKey(), array);
        }
        String text = out.toString();
        File file = configuration.file;
        File temp = new File(file.getPath() + ".tmp");
        try {
            Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        loadedText = text;
    }
}
