/*
 * Static bridge, named for Unity, that builds one IAnalyticsManager with Topaz enabled and
 * forwards events, screens, header changes and upload requests to it. The header and extraData
 * maps are static fields that the registered modifiers read each time they run. Because of this,
 * SetHeader and SetExtraData take effect even after Init. Every forwarding method uses instance
 * without a null check, so Init must come first. IsFirstRun and GetSessionCount also rely on the
 * context that Init stores.
 */
package com.beltatia.platform_unity.services.analytics;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

public class AnalyticsWrapper {
    public static IAnalyticsManager instance;
    private static Map<String, String> header = new HashMap<>();
    private static Map<String, String> extraData = new HashMap<>();
    private static Context context;

    protected static void Init(Activity activity, boolean isDebug) {
        // Fills every setting with fixed defaults: no app ID, no reinstall, and no Unity callback.
        AnalyticsWrapper.Init(
                activity,
                isDebug,
                null,           //topaz App ID
                "",             //account ID
                "00000000-0000-0000-0000-000000000000",     //First Install ID
                "00000000-0000-0000-0000-000000000000",     //Current Install ID
                "1970-01-01T00:00:00Z",                     //First Install Date
                "1.0.0",                                    //First Install Version Name
                "1",                                        //First Install Version Code
                false,                                      //Is Reinstall
                null,                                       //NO OP Unity callback
                null
        );
    }

    public static void Init(Activity activity, boolean isDebug, String topazAppId,
                            String accountId, String firstInstallId, String currentInstallId,
                            String firstInstallDate, String version, String versionCode,
                            boolean isReinstall, final IAnalyticsUnityAndroidCallbackBridge callback, String legacyTopazId) {
        // A second call only logs a warning; the first manager and its settings stay.
        if (instance != null) {
            Logger.warn(AnalyticsWrapper.class, "Analytics Manager already initialized");
            return;
        }

        context = activity.getApplicationContext(); 

        // The dates are passed after conversion by FormatDateString, which yields null if the date
        // does not parse.
        instance =
                AnalyticsManager.init(activity)
                    .withTopaz(true)
                    .withTopazAppId(topazAppId)
                    .withAccountId(accountId)
                    .withFirstInstallInfo(
                        firstInstallId,
                        FormatDateString(firstInstallDate),
                        version,
                        versionCode)
                    .withCurrentInstallInfo(currentInstallId)
                    .withReinstallFlag(isReinstall)
                    .withDebug(isDebug)
                    .withModifier((eventName, data) -> {
                        // The lambda reads the static field when it runs, not when it is
                        // registered. A map given later through SetExtraData is therefore merged
                        // into event data, and a null or empty map adds nothing.
                        if (extraData != null && extraData.size() > 0) {
                            data.putAll(extraData);
                        }
                    })
                    .withModifier(headerMap -> {
                        if (header != null && header.size() > 0) {
                            headerMap.putAll(header);
                        }
                    })
                    .withSessionCloseListener(new OnSessionCloseListener() {
                        @Override
                        public void OnUploadCloseEventWithSessionLength(double sessionLength) {
                            // With no callback, the session length is discarded.
                            if (callback != null) {
                                callback.OnSessionClosed(sessionLength);
                            }
                        }
                    })
                    .finishInit();

        if (isDebug) {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = false;
        }
    }

    public static void LogEvent(String eventId, Map<String, String> values, boolean isUnique) {
        if (isUnique) {
            // isUnique picks sendEventOnce instead of sendEvent.
            instance.sendEventOnce(eventId, values);
        } else {
            instance.sendEvent(eventId, values);
        }
    }

    public static void LogEvent(String eventId, String[] keys, String[] values,
                                int valuesLength, boolean isOneTime) {
        // Only the first valuesLength pairs are used; both arrays must be at least that long.
        // TreeMap sorts the keys and keeps the last value for a duplicate key. For example, keys
        // [b, a, b] with values [1, 2, 3] give {a=2, b=3}.
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < valuesLength; i++) {
            map.put(keys[i], values[i]);
        }
        LogEvent(eventId, map, isOneTime);
    }

    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    /**
     * Uses the application context saved by Init.
     */
    public static boolean IsFirstRun() {
        return LegacyTopazInfoRetriever.legacyIsFirstRun(context);
    }

    public static int GetSessionCount() {
        return (int) LegacyTopazInfoRetriever.getSessionCount(context);
    }

    public static void SetHeader(Map<String, String> header) {
        // The map is held by reference rather than copied, so later changes by the caller show up
        // in later headers.
        AnalyticsWrapper.header = header;
    }

    public static void AddHeaderModifier(String key, String value) {
        instance.addHeaderModifier(key, value);
    }

    public static void SetExtraData(Map<String, String> extraData) {
        AnalyticsWrapper.extraData = extraData;
    }

    public static void TriggerAllEventsUpload() {
        instance.triggerAllEventsUpload();
    }

    /**
     * Turns a timestamp such as 1970-01-01T00:00:00Z into its date part, 1970-01-01. Input that
     * does not match the pattern prints the stack trace and yields null.
     */
    private static String FormatDateString(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
        String out = null;
        try {
            Date date = sdf.parse(dateString);
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Parsing and formatting use the same zone, so the day is not shifted between the two
            // steps.
            sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
            out = sdf.format(date);
        }
        catch (ParseException ex){
            ex.printStackTrace();
            out = null;
        }
        return out;
    }
}
