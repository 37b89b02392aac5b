/*
 * Backs up one database file by pointing FileBackupHelper, which resolves names under the files
 * directory, at ../databases/.
 */
package it.valnevan.bus.roma.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class DatabaseBackupHelper extends FileBackupHelper {

    public DatabaseBackupHelper(Context context, String dbName) {
        super(context, "../databases/"+ dbName);
    }
}
