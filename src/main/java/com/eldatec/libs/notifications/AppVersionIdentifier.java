package com.eldatec.libs.notifications;

/**
 * The app version notifications are shown for: a notification made for another version is not
 * shown.
 */
public class AppVersionIdentifier {
    private final String appVersion;

    public AppVersionIdentifier(String appVersion) {
        // Stored as given, with no check for null or empty.
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
