/*
 * Lets Android's key/value backup save and restore the preferences file named by
 * WildlifeBackupManager.PREFERENCES_NAME through a single SharedPreferencesBackupHelper. Each
 * callback hands the work to the helper base class first and only adds a log line.
 */
package com.melvanex;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class WildlifeBackupAgent extends BackupAgentHelper {

    private static final String TAG = "WildlifeBackupAgent";

    @Override
    public void onCreate() {
        super.onCreate();
        // The TAG string doubles as this helper's key prefix in the backup data; restore routes
        // entities to the helper by that prefix, so changing it would leave earlier backups
        // unmatched.
        addHelper(TAG, new SharedPreferencesBackupHelper(this, WildlifeBackupManager.PREFERENCES_NAME));
        Log.i(TAG, "Backup agent created");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
        Log.i(TAG, "Full backup stored");
    }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long previousQuotaBytes) {
        super.onQuotaExceeded(backupDataBytes, previousQuotaBytes);
        // Both figures are byte counts: the size of the attempted backup and the quota it
        // exceeded.
        Log.e(TAG, "Backup quota exceeded: " + backupDataBytes + "/" + previousQuotaBytes);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Log.i(TAG, "Backup stored");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        // Logged after super returns, so by this point the helper has already written the restored
        // preferences.
        Log.i(TAG, "Backup restore started for appVersionCode " + appVersionCode);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Log.i(TAG, "Backup restored");
    }
}
