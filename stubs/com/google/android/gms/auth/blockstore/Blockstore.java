// Stand-in for Google Play services Block Store (com.google.android.gms.auth.blockstore), written from its callers in this tree.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
    private Blockstore() {
    }

    /**
     * The context is ignored here.
     */
    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient();
    }
}
