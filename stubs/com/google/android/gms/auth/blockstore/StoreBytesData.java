// Stand-in for Google Play services Block Store (com.google.android.gms.auth.blockstore), written from its callers in this tree.
package com.google.android.gms.auth.blockstore;

/**
 * Holds the bytes, key and cloud-backup flag of one Block Store write, but build() checks nothing
 * and leaves an unset key null, where Play services uses its default key.
 */
public final class StoreBytesData {
    final byte[] bytes;
    final String key;
    final boolean shouldBackupToCloud;

    private StoreBytesData(Builder builder) {
        this.bytes = builder.bytes;
        this.key = builder.key;
        this.shouldBackupToCloud = builder.shouldBackupToCloud;
    }

    public static final class Builder {
        private byte[] bytes;
        private String key;
        private boolean shouldBackupToCloud;

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setShouldBackupToCloud(boolean shouldBackupToCloud) {
            this.shouldBackupToCloud = shouldBackupToCloud;
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(this);
        }
    }
}
