/*
 * Robolectric tests of AB test handling during RemoteConfig updates. One local server returns
 * config with a running experiment "shop", a finished test "old" and SegXP tracking values, and a
 * second server receives the exposed experiments. Analytics is a dynamic proxy that records
 * sendEvent arguments, and ABTestListener results are gathered in handled. The tests check that
 * attribution is sent once, that the exposed experiments are posted and saved, and that invalid
 * config is retried and then reported as a failure.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context
import android.os.Looper
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.RemoteConfig
import java.lang.reflect.Proxy
import localserver.RemoteConfigExposedServer
import localserver.RemoteConfigServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ABTestManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = RemoteConfigServer(
        """{"TFGABTests":{"tests":[
            {"name":"shop","version":2,"group":"B","state":"running","isSegxpExperiment":true},
            {"name":"old","version":1,"group":"A","state":"finished"}]},
        "SegXPTracking":{"trackingKey":"seg_track","trackingValue":"t42"}}"""
    )
    private val exposed = RemoteConfigExposedServer()
    private val sent = mutableListOf<Pair<Any, Any>>()
    /**
     * Records the first two arguments of sendEvent and returns null for every method.
     */
    private val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAnalyticsManager::class.java)) { _, method, args ->
        if (method.name == "sendEvent") sent.add(args[0] to args[1])
        null
    } as IAnalyticsManager
    private val handled = mutableListOf<Boolean>()

    init {
        System.setProperty("remoteconfig.url", server.url())
        // Points the exposed experiments report at the second local server.
        System.setProperty("segxp.url", exposed.url())
    }

    @After
    fun tearDown() {
        server.stop()
        exposed.stop()
        System.clearProperty("remoteconfig.url")
        System.clearProperty("segxp.url")
    }

    /**
     * Builds with AB tests enabled, forces an update and waits for the first handled result.
     */
    private fun buildAndUpdate(): RemoteConfig {
        val config = RemoteConfig.init(context).withAnalyticsManager(analytics)
            .withABTestListener(object : ABTestListener {
                override fun onTestsHandled(success: Boolean) {
                    handled.add(success)
                }
            }).build()
        config.forceUpdate()
        waitForHandled(1)
        return config
    }

    private fun waitForHandled(count: Int) {
        val end = System.currentTimeMillis() + 10000
        while (handled.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun updateSendsAttributionOnceAndReportsExposedExperiments() {
        val config = buildAndUpdate()

        assertEquals(listOf(true), handled)
        // Only the running test "shop" is attributed, with its version as text and the tracking
        // key and value from SegXPTracking.
        val attribution = mapOf("name" to "shop", "version" to "2", "group" to "B", "seg_track" to "t42")
        assertEquals(listOf("ABTestAttribution" to attribution), sent)
        // Waits up to 5000 ms for the post to the exposed server, which names "shop" and the
        // tracking value "t42".
        val post = JSONObject(exposed.nextPost(5000))
        assertEquals("shop", post.getJSONArray("experiments").getString(0))
        assertEquals("t42", post.getString("tracking_value"))
        // The saved state keeps both tests, including the finished one.
        assertEquals(listOf("shop", "old"), ABTestState.load(context).tests.map { it.name })

        // A second update is also handled successfully, but sent stays at one event, so
        // attribution is not sent again.
        config.forceUpdate()
        waitForHandled(2)
        assertEquals(listOf(true, true), handled)
        assertEquals(1, sent.size)
    }

    @Test
    fun failedUpdatesAreRetriedTwiceThenReportedAsFailure() {
        // Invalid JSON makes each fetch fail.
        server.setConfig("not json")

        buildAndUpdate()
        // Sleeps and then idles the looper so the retries and the final result can arrive.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(false), handled)
        // Three requests: the first attempt and two retries. After that a single false is reported
        // and nothing is sent.
        assertEquals(3, server.queries.size)
        assertEquals(0, sent.size)
    }
}
