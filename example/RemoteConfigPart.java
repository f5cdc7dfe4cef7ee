/*
 * Runs two remote-config paths in turn. RemoteConfigWrapper gets a default for lives and then a
 * JSON string, and the part polls until lives reads 5. RemoteConfig is then built over the shared
 * analytics object with an ABTestListener, after two local servers are started and their URLs put
 * in system properties; onStart begins the work and the part idles the main Looper until the
 * listener reports the tests handled. The servers are stopped and the properties cleared at the
 * end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import localserver.RemoteConfigExposedServer;
import localserver.RemoteConfigServer;

/**
 * The game's remote-config part: the Unity bridge (Init, SetData), then a fetch through the Kotlin
 * builder from the local config replacement, whose A/B tests send their attribution events through
 * the game's analytics manager and report the exposed experiments to the local SegXP replacement.
 */
class RemoteConfigPart {

    /**
     * The JSON RemoteConfigServer serves: coins and welcome match the two defaults defined below,
     * TFGABTests holds one test, shop_layout version 3 in group B with isSegxpExperiment true, and
     * SegXPTracking holds one key and value.
     */
    private static final String CONFIG = "{\"coins\":250,\"welcome\":\"Hello from the config server\","
            + "\"TFGABTests\":{\"tests\":[{\"name\":\"shop_layout\",\"version\":3,\"group\":\"B\","
            + "\"state\":\"running\",\"isSegxpExperiment\":true}]},"
            + "\"SegXPTracking\":{\"trackingKey\":\"segxp_tracking\",\"trackingValue\":\"t-1234\"}}";

    static void run(Activity activity) throws Exception {
        // Set only when empty; this same object later takes the event listener and goes to the
        // builder.
        if (AnalyticsWrapper.instance == null) {
            AnalyticsWrapper.instance = AnalyticsManager.instance != null
                    ? AnalyticsManager.instance : AnalyticsManager.init(activity).finishInit();
        }

        // The Unity bridge: the game hands over a config it holds.
        RemoteConfigWrapper.Init(activity, true);
        // The default 3 is defined before SetData, so the poll below can tell the default apart
        // from the 5 in the JSON.
        RemoteConfigWrapper.instance.defineDefaultValue("lives", 3);
        RemoteConfigWrapper.SetData("{\"lives\":5}");
        // Up to 500 tries, 10 ms apart, about 5 seconds; getData is typed as Integer here and !=
        // unboxes it, so a null value would throw.
        for (int i = 0; i < 500 && RemoteConfigWrapper.instance.<Integer>getData("lives") != 5; i++) {
            Thread.sleep(10);
        }
        System.out.println("RemoteConfigWrapper lives: " + RemoteConfigWrapper.instance.getData("lives"));

        // A fetch through the Kotlin builder, from the local replacements.
        RemoteConfigServer server = new RemoteConfigServer(CONFIG);
        RemoteConfigExposedServer exposed = new RemoteConfigExposedServer();
        // Both properties are set before RemoteConfig.init and cleared only after the fetch and
        // the exposed post are printed.
        System.setProperty("remoteconfig.url", server.url());
        System.setProperty("segxp.url", exposed.url());
        // Added before the builder runs, so events posted during onStart reach it; only
        // ABTestAttribution events print.
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override public void onSessionStarted() {}
            @Override public void onSessionEnded() {}
            @Override public void onEventPosted(String name, Map<String, String> params, boolean unique) {
                if (name.equals("ABTestAttribution")) System.out.println("A/B-test event sent: " + name + " " + params);
            }
        });
        AtomicBoolean handled = new AtomicBoolean();
        RemoteConfig config = RemoteConfig.init(activity)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .withABTestListener(new ABTestListener() {
                    @Override public void onTestsHandled(boolean success) {
                        System.out.println("A/B tests handled: " + success);
                        handled.set(true);
                    }
                })
                .build();
        // Defaults of matching types for the two keys CONFIG holds, defined before onStart.
        config.defineDefaultValue("coins", 0);
        config.defineDefaultValue("welcome", "");
        config.onStart();
        // Up to 500 rounds of idle plus 10 ms, about 5 seconds; it ends as soon as onTestsHandled
        // sets the flag, whether success is true or false.
        for (int i = 0; i < 500 && !handled.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("RemoteConfig coins: " + config.getData("coins") + ", welcome: " + config.getData("welcome"));
        // nextPost gets 5000 as its wait limit for a post to reach the exposed server.
        System.out.println("SegXP exposed experiments posted: " + exposed.nextPost(5000));

        // Stopping both servers and clearing the properties keeps later parts from seeing these
        // URLs.
        server.stop();
        exposed.stop();
        System.clearProperty("remoteconfig.url");
        System.clearProperty("segxp.url");
    }
}
