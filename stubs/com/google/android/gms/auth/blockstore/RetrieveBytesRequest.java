// Stand-in for Google Play services Block Store (com.google.android.gms.auth.blockstore), written from its callers in this tree.
package com.google.android.gms.auth.blockstore;

public final class RetrieveBytesRequest {
    final boolean retrieveAll;

    private RetrieveBytesRequest(boolean retrieveAll) {
        this.retrieveAll = retrieveAll;
    }

    public static final class Builder {
        private boolean retrieveAll;

        public Builder setRetrieveAll(boolean retrieveAll) {
            this.retrieveAll = retrieveAll;
            return this;
        }

        public RetrieveBytesRequest build() {
            return new RetrieveBytesRequest(retrieveAll);
        }
    }
}
