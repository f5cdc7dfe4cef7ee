/*
 * A plain settings holder: each field has a getter and a setter that store and return the value as
 * given, with no checks or defaults, so every field reads null until set. Fields use boxed types
 * so that an unset value stays apart from false or zero.
 */
package com.eldatec.libs.notifications;

/**
 * The game's notification settings: the FCM project number and the app name the token is
 * registered under, and the defaults a notification takes for what it does not set itself. An
 * unset (null) default leaves the notification as it is.
 */
public class NotificationConfiguration {
    /**
     * The number is kept as text, so its digits stay exactly as set, whatever their length.
     */
    private String gcmProjectNumber;
    private String gcmAppName;
    private Boolean showRemoteNotifications;
    private Integer defaultIcon;
    private String defaultTitle;
    /**
     * The array is kept and returned as the same instance, so a caller that changes it after
     * setting also changes the stored pattern.
     */
    private long[] vibrationPattern;
    private Boolean wakeUp;
    private Boolean soundEnabled;
    /**
     * An ARGB int with alpha in the top byte: 0xFF00FF00 is opaque green.
     */
    private Integer lightColorArgb;
    /**
     * With lightOffMs, the light's on and off times in milliseconds.
     */
    private Integer lightOnMs;
    private Integer lightOffMs;
    private String channelID;

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public void setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
    }

    public String getGcmAppName() {
        return gcmAppName;
    }

    public void setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it to boolean while it is unset gets a
     * NullPointerException.
     */
    public Boolean shouldShowRemoteNotifications() {
        return showRemoteNotifications;
    }

    public void setShowRemoteNotifications(Boolean showRemoteNotifications) {
        this.showRemoteNotifications = showRemoteNotifications;
    }

    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(Integer defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public void setVibrationPattern(long[] vibrationPattern) {
        this.vibrationPattern = vibrationPattern;
    }

    public Boolean getWakeUp() {
        return wakeUp;
    }

    public void setWakeUp(Boolean wakeUp) {
        this.wakeUp = wakeUp;
    }

    public Boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(Boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public Integer getLightColorArgb() {
        return lightColorArgb;
    }

    public void setLightColorArgb(Integer lightColorArgb) {
        this.lightColorArgb = lightColorArgb;
    }

    public Integer getLightOnMs() {
        return lightOnMs;
    }

    public void setLightOnMs(Integer lightOnMs) {
        this.lightOnMs = lightOnMs;
    }

    public Integer getLightOffMs() {
        return lightOffMs;
    }

    public void setLightOffMs(Integer lightOffMs) {
        this.lightOffMs = lightOffMs;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }
}
