// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk.entry): the kind of app.
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
    offline
}
