/*
 * Value pair that FLX.getCurrentChannelInfo builds from FlexionStoreApp's channel name and store
 * page uri; the constructor is package-private, so only this package creates one.
 */
package com.solsalor.fdk;

import android.net.Uri;

/**
 * The store channel the application is distributed through.
 */
public class ChannelInfo {

  private final String channelName;
  private final Uri storePageUri;

  ChannelInfo(String channelName, Uri storePageUri) {
    this.channelName = channelName;
    this.storePageUri = storePageUri;
  }

  public String getChannelName() {
    return channelName;
  }

  public Uri getStorePageUri() {
    return storePageUri;
  }
}
