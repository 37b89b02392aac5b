package it.valnevan.bus.roma.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class AutobusRomaBackupAgent extends BackupAgentHelper {

    private static final String TAG = AutobusRomaBackupAgent.class.getSimpleName();

    // A key to uniquely identify the set of backup data
    static final String FILES_BACKUP_KEY = "prefs";

    // A key to uniquely identify the set of backup data
    static final String DB_BACKUP_KEY = "favorite_stops";

    /**
     * Static, so all agent instances in the process share it, and a backup and a restore never run
     * over the files at once.
     */
    private static final Object lock = new Object();

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // The package name plus "_preferences" is the file behind the default shared preferences.
        // Preference files not named here are not backed up.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "top_news", getPackageName() + "_preferences", "prefs_bus", "app_prefs", "recent_searches_pref", "filters_pref");
        // Keys must stay unchanged, because data in existing backups is handed only to the helper
        // registered under the same key.
        addHelper(FILES_BACKUP_KEY, prefs);
        DatabaseBackupHelper databases = new DatabaseBackupHelper(this, "stops_groups.db");
        addHelper(DB_BACKUP_KEY, databases);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Log.d(TAG, "onBackup");

        // Hold the lock while the FileBackupHelper performs backup
        synchronized (lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Log.d(TAG, "onRestore appVersionCode = " + appVersionCode);

        // Hold the lock while the FileBackupHelper restores the file
        synchronized (lock) {
            Log.d(TAG, "onRestore in-lock");
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
