/*
 * Keeps one process-wide RemoteConfig, built on the first Init with passive mode, an update
 * interval of 1, and the analytics wrapper's instance; later Init calls only log a warning.
 * SetData needs Init to have run first, or the failure is only logged.
 */
package com.eldatec.libs.remoteconfig.unity;

import android.content.Context;

import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;

public class RemoteConfigWrapper {
    public static RemoteConfig instance;

    public static void Init(Context context){
        if(instance != null){
            Logger.warn(RemoteConfigWrapper.class, "Already initialized");
            return;
        }
        instance = RemoteConfig.init(context)
                .withUpdateInterval(1L)
                .withPassiveMode(true)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .disableABTestInitialization().build();
    }

    public static void Init(Context context, boolean debug){
        Init(context);
        // This runs even when Init returned early, so a repeated call still updates the debug flag
        // on the existing instance.
        instance.setDebug(debug);
    }

    public static void SetData(String data){
        try{
            instance.setData(data);
        }
        catch(Exception e){
            Logger.warn(RemoteConfigWrapper.class, e);
        }
    }

}
