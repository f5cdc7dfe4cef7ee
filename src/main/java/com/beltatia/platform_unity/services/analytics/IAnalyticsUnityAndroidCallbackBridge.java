package com.beltatia.platform_unity.services.analytics;

/**
 * Implemented on the Unity side; told the length of each closed session once its upload is done.
 */
public interface IAnalyticsUnityAndroidCallbackBridge {
    /**
     * A Unity-side implementation has to keep this exact name and the double parameter.
     */
    void OnSessionClosed(double sessionLength);
}
