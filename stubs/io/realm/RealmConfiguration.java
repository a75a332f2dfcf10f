// Stands in for Realm Java's RealmConfiguration (io.realm; Realm's native runtime does not load on the
// JVM): names the file, kept in the app's files folder (context.getFilesDir()).
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File folder;
        private String name = "default.realm";

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            folder = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, name));
        }
    }
}
