// Stand-in for Google Play services Block Store (com.google.android.gms.auth.blockstore), written from its callers in this tree.
package com.google.android.gms.auth.blockstore;

import java.util.ArrayList;
import java.util.List;

public final class DeleteBytesRequest {
    final List<String> keys;

    private DeleteBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public static final class Builder {
        private List<String> keys = new ArrayList<>();

        public Builder setKeys(List<String> keys) {
            this.keys = new ArrayList<>(keys);
            return this;
        }

        public DeleteBytesRequest build() {
            return new DeleteBytesRequest(keys);
        }
    }
}
