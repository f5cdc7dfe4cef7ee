/*
 * Checks the static entry points a game calls on RemoteConfigWrapper. Init creates one
 * RemoteConfig, which RemoteConfig.getInstance also returns, and a second Init keeps that
 * instance. SetData applies JSON values to it asynchronously.
 */
package com.eldatec.libs.remoteconfig.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigWrapperTest {

    @After
    public void tearDown() {
        // Both static instances are cleared so the next test's Init builds new ones.
        RemoteConfigWrapper.instance = null;
        AnalyticsWrapper.instance = null;
    }

    @Test
    public void initAndSetDataAsTheGameCallsThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A proxy whose every method returns null stands in for the analytics dependency, so Init
        // has an instance to use.
        AnalyticsWrapper.instance = (IAnalyticsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAnalyticsManager.class}, (proxy, method, args) -> null);

        RemoteConfigWrapper.Init(activity, true);
        RemoteConfig config = RemoteConfigWrapper.instance;
        RemoteConfigWrapper.Init(activity);
        assertSame(config, RemoteConfigWrapper.instance);
        assertSame(config, RemoteConfig.getInstance());

        config.defineDefaultValue("coins", 0);
        RemoteConfigWrapper.SetData("{\"coins\":5}");
        // SetData applies the value off the calling thread, so the test polls every 10 ms for up
        // to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (config.<Integer>getData("coins") != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        assertEquals(5, (int) config.<Integer>getData("coins"));
    }
}
