// Stand-in for Google Play services Block Store (com.google.android.gms.auth.blockstore), written from its callers in this tree.
// Bytes are kept by key in memory for the life of the process; every client sees the same store.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BlockstoreClient {
    private static final Map<String, byte[]> STORE = new LinkedHashMap<>();

    BlockstoreClient() {
    }

    /** Completes with the number of bytes stored. */
    public Task<Integer> storeBytes(StoreBytesData data) {
        synchronized (STORE) {
            STORE.put(data.key, data.bytes.clone());
        }
        return Tasks.forResult(data.bytes.length);
    }

    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        final Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
        // Only retrieveAll is honoured. Unlike Block Store, a request that names keys comes back
        // empty.
        if (request.retrieveAll) {
            synchronized (STORE) {
                for (Map.Entry<String, byte[]> e : STORE.entrySet()) {
                    found.put(e.getKey(), new RetrieveBytesResponse.BlockstoreData(e.getValue().clone()));
                }
            }
        }
        return Tasks.forResult(new RetrieveBytesResponse(found));
    }

    /** Completes with whether any of the keys held data. */
    public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
        boolean deleted = false;
        synchronized (STORE) {
            for (String key : request.keys) {
                deleted |= STORE.remove(key) != null;
            }
        }
        return Tasks.forResult(deleted);
    }
}
