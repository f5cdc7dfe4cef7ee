/*
 * Keeps string key/value pairs in a private SharedPreferences file, which the backup agent backs
 * up, and mirrors every write to the Block Store wrapper. Reads run on a single-thread read
 * executor and deliver results through callbacks. Writes change the preferences at once under the
 * instance lock, call dataChanged only when a stored value actually differs, then queue the Block
 * Store update on a separate single-thread update executor. Construction queues a one-time import
 * from Block Store on the read executor, so any read queued after it sees the imported values.
 */
package com.melvanex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WildlifeBackupManager {

    /**
     * Invoked on the read executor thread; the value is null when the key is absent.
     */
    @FunctionalInterface
    public interface GetCallback {
        void onValue(@Nullable String value);
    }

    /**
     * The values array matches the keys array position by position, with null for each absent key.
     */
    @FunctionalInterface
    public interface GetAllCallback {
        void onValues(String[] values);
    }

    /**
     * Shared with the backup agent, which backs up exactly this file.
     */
    public static final String PREFERENCES_NAME = "backup";
    /**
     * Holds only the block store import flag; the backup agent does not register this file.
     */
    public static final String VOLATILE_PREFERENCES_NAME = "volatile";

    private static final String TAG = "WildlifeBackupManager";

    /**
     * Built on the first getInstance call from Unity's current activity and reused afterwards.
     */
    private static WildlifeBackupManager instance = null;

    private final BackupManager backupManager;
    private final SharedPreferences preferences;
    private final SharedPreferences volatilePreferences;
    private final WildlifeBlockStore blockStore;
    /**
     * Reads and Block Store writes get their own threads, so a Block Store write waiting out its
     * timeout does not delay reads.
     */
    private final ExecutorService readExecutor;
    private final ExecutorService updateExecutor;

    /**
     * Construction throws IllegalArgumentException when Unity has no current activity.
     */
    public static WildlifeBackupManager getInstance() {
        if (instance == null) {
            instance = new WildlifeBackupManager(UnityPlayer.currentActivity);
        }
        return instance;
    }

    private WildlifeBackupManager(@Nullable ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            throw new IllegalArgumentException("Invalid context wrapper: null");
        }
        // One thread with an unbounded queue: tasks run one at a time, in the order they were
        // submitted.
        readExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        updateExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        backupManager = new BackupManager(contextWrapper);
        blockStore = new WildlifeBlockStore(contextWrapper);
        preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        volatilePreferences = contextWrapper.getSharedPreferences(VOLATILE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Must come last, because the import reads the preferences fields assigned above.
        ensureLoadedFromBlockStore();
    }

    /**
     * A null callback makes the queued task do nothing at all.
     */
    public void get(@Nullable String key, @Nullable GetCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                callback.onValue(getString(key));
            }
        });
    }

    public void getAll(@Nullable String[] keys, @Nullable GetAllCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                String[] values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = getString(keys[i]);
                }
                callback.onValues(values);
            }
        });
    }

    /**
     * A null value removes the key from the preferences, since putString with null acts as remove.
     * The Block Store update is queued even when the local value did not change.
     */
    public void set(@NonNull String key, @Nullable String value) {
        if (setString(key, value)) {
            reportBackupChange("key " + key + " changed");
        }
        updateBlockStore(() -> blockStore.set(key, value));
    }

    /**
     * Duplicate keys collapse in the map and the later value wins: keys {a, a} with values {1, 2}
     * store a=2 and send a single Block Store write.
     */
    public void setAll(@NonNull String[] keys, @Nullable String[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Invalid args: keys and values arrays should have the same length");
        }
        @NonNull final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        if (setStrings(map)) {
            reportBackupChange("keys " + String.join(",", keys) + " changed");
        }
        updateBlockStore(() -> {
            final Collection<Task<?>> tasks = new LinkedList<>();
            for (final Map.Entry<String, String> e : map.entrySet()) {
                tasks.add(blockStore.set(e.getKey(), e.getValue()));
            }
            // whenAllComplete finishes once every write has finished, whether each one succeeded
            // or failed, so the caller waits for all of them.
            return Tasks.whenAllComplete(tasks);
        });
    }

    /**
     * Only keys that are present count toward the change report, but the Block Store delete is
     * sent for every key given.
     */
    public void delete(@NonNull String[] keys) {
        if (deleteStrings(keys)) {
            reportBackupChange("keys " + String.join(",", keys) + " deleted");
        }
        updateBlockStore(() -> blockStore.delete(Arrays.asList(keys)));
    }

    /**
     * Reports a change even when the file was already empty.
     */
    public void clear() {
        preferences.edit().clear().apply();
        reportBackupChange("cleared all keys");
        updateBlockStore(() -> blockStore.clear());
    }

    private boolean deleteStrings(@NonNull String[] keys) {
        synchronized (WildlifeBackupManager.this) {
            // A set, so a key listed twice is removed once.
            final Set<String> toRemove = new HashSet<>();
            for (final String key : keys) {
                if (preferences.contains(key)) {
                    toRemove.add(key);
                }
            }
            final boolean changed = !toRemove.isEmpty();
            if (changed) {
                final Editor editor = preferences.edit();
                for (final String key : toRemove) {
                    editor.remove(key);
                }
                editor.apply();
            }
            return changed;
        }
    }

    private boolean setString(@NonNull String key, @Nullable String value) {
        synchronized (WildlifeBackupManager.this) {
            // apply updates the in-memory map at once, so this read already sees a value written
            // by an earlier set.
            final String oldValue = getString(key);
            // Setting null on an absent key compares null to null, so nothing is written and no
            // change is reported.
            final boolean changed = !Objects.equals(value, oldValue);
            if (changed) {
                preferences.edit().putString(key, value).apply();
            }
            return changed;
        }
    }

    private boolean setStrings(@NonNull Map<String, String> items) {
        synchronized (WildlifeBackupManager.this) {
            final Map<String, String> toUpdate = new HashMap<>();
            for (final Map.Entry<String, String> e : items.entrySet()) {
                final String oldValue = getString(e.getKey());
                if (!Objects.equals(e.getValue(), oldValue)) {
                    toUpdate.put(e.getKey(), e.getValue());
                }
            }
            final boolean changed = !toUpdate.isEmpty();
            if (changed) {
                final Editor editor = preferences.edit();
                for (final Map.Entry<String, String> e : toUpdate.entrySet()) {
                    editor.putString(e.getKey(), e.getValue());
                }
                editor.apply();
            }
            return changed;
        }
    }

    @Nullable
    private String getString(@NonNull String key) {
        return preferences.getString(key, null);
    }

    /**
     * Any exception is logged and swallowed; the local write stands either way.
     */
    private void reportBackupChange(@NonNull String reason) {
        try {
            backupManager.dataChanged();
            Log.d(TAG, "Reported data change to backup manager: " + reason);
        } catch (Exception e) {
            Log.e(TAG, "Failed to report data changed to backup agent", e);
        }
    }

    /**
     * run() is called on the update thread, so the Block Store call starts there. The thread
     * blocks for up to 10 seconds, so the next queued update starts only after this one finishes
     * or times out; failures and timeouts are only logged.
     */
    private void updateBlockStore(@NonNull UpdateBlockStoreTaskRunner taskRunner) {
        updateExecutor.execute(() -> {
            try {
                Tasks.await(taskRunner.run(), 10L, TimeUnit.SECONDS);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to update block store", t);
            }
        });
    }

    // Copies block store values into the preferences once, tracked by a flag in the volatile preferences
    private void ensureLoadedFromBlockStore() {
        // The flag is in the volatile file, which is not backed up, so a restored install imports
        // again.
        if (volatilePreferences.contains("loaded_block_store")) {
            Log.d(TAG, "Block store already loaded");
        } else {
            Log.d(TAG, "Scheduled block store loading");
            // The local values as they stand before any call can change them, to tell them from
            // newer ones.
            final Map<String, ?> localValues = preferences.getAll();
            readExecutor.execute(() -> {
                boolean loaded = false;
                try {
                    final Task<Map<String, String>> task = blockStore.get();
                    // A one-second timeout throws, which lands in the catch and leaves the store
                    // unmarked, so the next start tries the import again.
                    Tasks.await(task, 1L, TimeUnit.SECONDS);
                    // After await returns without throwing, the task is complete, so only success
                    // needs checking.
                    if (task.isComplete() && task.isSuccessful()) {
                        final Map<String, String> result = task.getResult();
                        // Imported values overwrite local ones with the same key, unless a set,
                        // delete or clear has changed that key since construction; local keys absent
                        // from the Block Store are kept. Under the setters' lock.
                        if (!result.isEmpty()) {
                            synchronized (WildlifeBackupManager.this) {
                                final Editor editor = preferences.edit();
                                for (final Map.Entry<String, String> e : result.entrySet()) {
                                    // If construction saw score=5 and a later set made it 7, then
                                    // 5 differs from 7 and the Block Store value is skipped. A key
                                    // absent both then and now compares null to null and is
                                    // imported.
                                    if (Objects.equals(localValues.get(e.getKey()), getString(e.getKey()))) {
                                        editor.putString(e.getKey(), e.getValue());
                                    }
                                }
                                editor.apply();
                            }
                        }
                        loaded = true;
                        Log.d(TAG, "Finished loading block store");
                    } else {
                        Log.d(TAG, "Unable to finish loading block store");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to load data from block store into preferences", t);
                } finally {
                    // Only a finished import, an empty store included, counts as loaded; a failure
                    // or timeout is tried again at the next start.
                    if (loaded) {
                        volatilePreferences.edit().putBoolean("loaded_block_store", true).apply();
                        Log.d(TAG, "Marked block store as loaded");
                    }
                }
            });
        }
    }

    @FunctionalInterface
    private interface UpdateBlockStoreTaskRunner {
        /**
         * Returns a raw Task because the callers return tasks of different result types.
         */
        Task run();
    }
}
