package com.lanvedex.play.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

/**
 * Registers the default shared preferences and the Realm file with Android's key/value backup.
 */
public class BackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "prefs";

    // Call this from your app when you need to request backup
    public static void requestBackup(Context cont) {
        try {
            BackupManager bm = new BackupManager(cont);
            bm.dataChanged();
        } catch (Exception e) {Crashlytics.logException(e);}
    }

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper;
        // From N the framework supplies the default preferences file name. Older versions use
        // package name + "_preferences", the same name PreferenceManager uses for the default
        // file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            helper = new SharedPreferencesBackupHelper(this, PreferenceManager.getDefaultSharedPreferencesName(this));
        } else {
            helper = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        }
        // This key identifies the data set in stored backups. Renaming it leaves earlier backups
        // unmatched on restore.
        addHelper(PREFS_BACKUP_KEY, helper);

        try {
            // The file name is relative to the app's files directory and also serves as its backup
            // key.
            FileBackupHelper dbs = new FileBackupHelper(this, "read_list_news.realm");
            addHelper("read_list_news.realm", dbs);
        } catch (Exception e) {
            //нет БД
        }

    }

}
