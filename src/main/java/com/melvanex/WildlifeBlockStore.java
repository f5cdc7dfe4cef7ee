/*
 * Wraps the Google Play services Block Store client as a string key/value store. Values are stored
 * as UTF-8 bytes under keys prefixed with the package name and a dot, and are flagged for cloud
 * backup. They come back as a map with the prefix stripped. Each operation returns a Task that
 * does not block and logs its outcome through a completion listener; callers await it themselves.
 */
package com.melvanex;

import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WildlifeBlockStore {

    private static final String TAG = "WildlifeBlockStore";

    // Block store keys are namespaced with the package name
    private final String keyPrefix;
    private final BlockstoreClient blockstoreClient;

    public WildlifeBlockStore(@Nullable ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            throw new IllegalArgumentException("Invalid context wrapper: null");
        }
        blockstoreClient = Blockstore.getClient(contextWrapper);
        // For the package name com.example.app, key score is stored as com.example.app.score.
        this.keyPrefix = contextWrapper.getPackageName() + ".";
    }

    public Task<Map<String, String>> get() {
        return getInternal();
    }

    public Task<?> set(@NonNull String key, @Nullable String value) {
        return setInternal(wrapKey(key), value);
    }

    /**
     * The Boolean is the deleteBytes result for the prefixed keys.
     */
    public Task<Boolean> delete(@NonNull Collection<String> keys) {
        return deleteInternal(wrapKeys(keys));
    }

    /**
     * Deletes every stored key, with or without the prefix. The retrieved names are already the
     * stored ones, so they go to deleteInternal without being wrapped. If retrieval fails,
     * getResult throws inside the continuation and the returned task fails.
     */
    public Task<Boolean> clear() {
        return blockstoreClient
                .retrieveBytes(new RetrieveBytesRequest.Builder().setRetrieveAll(true).build())
                .continueWithTask(task -> {
                    final List<String> keys = new ArrayList<>(
                            task.getResult().getBlockstoreDataMap().keySet());
                    return deleteInternal(keys);
                });
    }

    private Task<Boolean> deleteInternal(@NonNull List<String> keys) {
        DeleteBytesRequest request = new DeleteBytesRequest.Builder()
                .setKeys(keys)
                .build();

        // The listener only logs; the returned task still carries the Boolean result or the
        // failure.
        return blockstoreClient.deleteBytes(request)
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Deleted keys: " + task.getResult());
                            } else {
                                Log.e(TAG, "Failed to delete keys", task.getException());
                            }
                        });
    }

    private Task<?> setInternal(@NonNull String key, @Nullable String value) {
        if (value == null) {
            // A null value removes the key, as it does from the preferences.
            return deleteInternal(Collections.singletonList(key));
        }
        StoreBytesData request = new StoreBytesData.Builder()
                .setBytes(value.getBytes(StandardCharsets.UTF_8))
                .setKey(key)
                .setShouldBackupToCloud(true)
                .build();

        // The task result logged below is what storeBytes reports, shown as a byte count.
        return blockstoreClient.storeBytes(request)
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Stored key " + key + " with " + task.getResult() + " bytes");
                            } else {
                                Log.e(TAG, "Failed to store keys", task.getException());
                            }
                        });
    }

    private Task<Map<String, String>> getInternal() {
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
                .setRetrieveAll(true)
                .build();

        return blockstoreClient.retrieveBytes(request)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Read keys: " + task.getResult().getBlockstoreDataMap().size());
                    } else {
                        Log.e(TAG, "Failed to read keys", task.getException());
                    }
                })
                .continueWithTask(task -> {
                    final Map<String, String> ret = new HashMap<>();
                    // getResult throws when retrieval failed, which makes the returned map task
                    // fail with that exception.
                    final RetrieveBytesResponse response = task.getResult();
                    for (final Map.Entry<String, RetrieveBytesResponse.BlockstoreData> e : response.getBlockstoreDataMap().entrySet()) {
                        // Entries with null data are left out of the map.
                        if (e.getValue() != null) {
                            ret.put(unwrapKey(e.getKey()), new String(e.getValue().getBytes(), StandardCharsets.UTF_8));
                        }
                    }
                    return Tasks.forResult(ret);
                });
    }

    @NonNull
    private List<String> wrapKeys(@NonNull Collection<String> keys) {
        final List<String> ret = new ArrayList<>();
        for (final String k : keys) {
            ret.add(wrapKey(k));
        }
        return ret;
    }

    @NonNull
    private String wrapKey(@NonNull String key) {
        return keyPrefix + key;
    }

    @NonNull
    private String unwrapKey(@NonNull String key) {
        // Keys without the prefix come back unchanged: com.example.app.score becomes score, while
        // other stays other.
        return key.startsWith(keyPrefix) ? key.substring(keyPrefix.length()) : key;
    }
}
