// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk.entry): the app's id, key and type.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    private String appId;
    private String appKey;
    private MiAppType appType;

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getAppKey() { return appKey; }

    public void setAppKey(String appKey) { this.appKey = appKey; }

    public MiAppType getAppType() { return appType; }

    public void setAppType(MiAppType appType) { this.appType = appType; }
}
