package com.eldatec.libs.notifications;

import java.util.ArrayList;
import java.util.List;

/**
 * What the notifications library keeps between runs: the configuration, the user and token, when
 * the token was registered on Google and on TFG (0 for never), the opt-outs sent with the token, the
 * analytics events waiting to be sent and the last notification permission status seen. The push
 * customizer is transient: it is set by the game on each run and never stored.
 */
public class NotificationState {
    private NotificationConfiguration config;
    private String userId;
    private String gcmToken;
    /**
     * Times of registration; 0 means never, and the isRegisteredOn methods treat any value up to 0
     * the same way.
     */
    private long registeredOnGoogle;
    private long registeredOnTfg;
    /**
     * The initializers give a new state, and stored JSON without these keys, empty lists instead
     * of null.
     */
    private List<String> optOuts = new ArrayList<>();
    private List<NotificationEvent> pendingEvents = new ArrayList<>();
    private boolean lastToggleStatus;
    private AppVersionIdentifier appVersionIdentifier;
    /**
     * Gson does not write transient fields, so a state read from preferences has no customizer.
     * The instance cached in memory keeps it for the run.
     */
    private transient PushNotificationCustomizer pushNotificationCustomizer;

    public NotificationConfiguration getConfig() {
        return config;
    }

    public void setConfig(NotificationConfiguration config) {
        this.config = config;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public long getRegisteredOnGoogle() {
        return registeredOnGoogle;
    }

    public void setRegisteredOnGoogle(long registeredOnGoogle) {
        this.registeredOnGoogle = registeredOnGoogle;
    }

    public long getRegisteredOnTfg() {
        return registeredOnTfg;
    }

    public void setRegisteredOnTfg(long registeredOnTfg) {
        this.registeredOnTfg = registeredOnTfg;
    }

    public boolean isRegisteredOnGoogle() {
        return registeredOnGoogle > 0;
    }

    public boolean isRegisteredOnTfg() {
        return registeredOnTfg > 0;
    }

    /**
     * Both are needed: a token registered on only one side still counts as unregistered.
     */
    public boolean isRegistered() {
        return isRegisteredOnGoogle() && isRegisteredOnTfg();
    }

    /**
     * The list is returned as it is, not copied. Changes go into the state and are stored on the
     * next save.
     */
    public List<String> getOptOuts() {
        return optOuts;
    }

    public void setOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
    }

    /**
     * Also the live list; events added here stay pending until cleared and saved.
     */
    public List<NotificationEvent> getPendingEvents() {
        return pendingEvents;
    }

    public void addPendingEvent(NotificationEvent event) {
        pendingEvents.add(event);
    }

    public void clearPendingEvents() {
        pendingEvents.clear();
    }

    public boolean getLastToggleStatus() {
        return lastToggleStatus;
    }

    public void setLastToggleStatus(boolean lastToggleStatus) {
        this.lastToggleStatus = lastToggleStatus;
    }

    public AppVersionIdentifier getAppVersionIdentifier() {
        return appVersionIdentifier;
    }

    public void setAppVersionIdentifier(AppVersionIdentifier appVersionIdentifier) {
        this.appVersionIdentifier = appVersionIdentifier;
    }

    public PushNotificationCustomizer getPushNotificationCustomizer() {
        return pushNotificationCustomizer;
    }

    public void setPushNotificationCustomizer(PushNotificationCustomizer pushNotificationCustomizer) {
        this.pushNotificationCustomizer = pushNotificationCustomizer;
    }
}
