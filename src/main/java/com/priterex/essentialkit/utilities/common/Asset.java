/*
 * Built through the nested Builder, which takes the context up front and the uri by withUri before
 * build copies both into an Asset whose fields never change; toString gives the uri's text.
 */
package com.priterex.essentialkit.utilities.common;

import android.content.Context;
import android.net.Uri;

/**
 * A file or content the plug-in hands to the game, referred to by its uri.
 */
public class Asset {

    private final Context context;
    private final Uri uri;

    private Asset(Builder builder) {
        this.context = builder.context;
        this.uri = builder.uri;
    }

    @Override public String toString() {
        // String.valueOf gives the text null when no uri was set, instead of throwing.
        return String.valueOf(uri);
    }

    public static class Builder {

        private final Context context;
        private Uri uri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Asset build() {
            return new Asset(this);
        }
    }
}
