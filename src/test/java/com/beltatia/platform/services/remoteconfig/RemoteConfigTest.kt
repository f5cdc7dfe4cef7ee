/*
 * Robolectric tests of RemoteConfig against a local RemoteConfigServer, whose address reaches the
 * library through the remoteconfig.url system property. They cover fetching and storing config on
 * start, turning configs down through an UpdateCallback, skipping fetches in passive mode or when
 * the config is recent, and reading typed values from stored data or from defaults. Listener
 * callbacks are recorded in heard, and waitForHeard runs the main looper until enough of them have
 * arrived.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Looper
import localserver.RemoteConfigServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The preferences the library stores into. In the asserts, rcd holds the raw config JSON, lav
     * the app version and lut a positive value.
     */
    private val prefs = context.getSharedPreferences("com.eldatec.libs.remoteconfig", Context.MODE_PRIVATE)
    private val server = RemoteConfigServer("""{"greeting":"hello","level":7}""")
    private val heard = mutableListOf<String>()
    private val listener = object : UpdateListener {
        override fun onUpdateStarted() = hear("started")
        override fun onUpdateFinished() = hear("finished")
        override fun onUpdateFailed() = hear("failed")
        override fun onUpdateUnnecessary() = hear("unnecessary")
    }

    private fun hear(event: String) {
        // Every update callback must arrive on the main looper, or the test fails here.
        assertSame(Looper.getMainLooper(), Looper.myLooper())
        heard.add(event)
    }

    /**
     * Callbacks posted to the main looper run only when it is idled. The loop idles and sleeps
     * until count callbacks have arrived or 10 seconds have passed. It never fails on its own; the
     * asserts that follow catch a timeout.
     */
    private fun waitForHeard(count: Int) {
        val end = System.currentTimeMillis() + 10000
        while (heard.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    init {
        // Sets the version name to "1.2.3", which is later expected under lav.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.2.3"
        // Set in the constructor, so the property is in place before each test builds
        // RemoteConfig.
        System.setProperty("remoteconfig.url", server.url())
    }

    @After
    fun tearDown() {
        // Stops the server and clears the property, so no later test reaches a stopped server.
        server.stop()
        System.clearProperty("remoteconfig.url")
    }

    @Test
    fun onStartFetchesAndStoresTheConfig() {
        // With AB test initialization disabled, these tests see only config updates.
        val config = RemoteConfig.init(context).withUpdateListener(listener).disableABTestInitialization().build()
        config.defineDefaultValue("greeting", "hi")
        config.defineDefaultValue("level", 1)

        // Nothing is stored yet, so onStart fetches, and the listener hears started and then
        // finished.
        config.onStart()
        waitForHeard(2)

        assertEquals(listOf("started", "finished"), heard)
        assertEquals("hello", config.getData<String>("greeting"))
        assertEquals(7, config.getData<Int>("level"))
        assertEquals("""{"greeting":"hello","level":7}""", prefs.getString("rcd", null))
        assertEquals("1.2.3", prefs.getString("lav", null))
        assertTrue(prefs.getLong("lut", 0) > 0)
        // There is exactly one request, and its query begins with bundle_id and platform.
        assertTrue(server.queries.single().startsWith("bundle_id=" + context.packageName + "&platform=android"))
    }

    @Test
    fun refusedConfigIsDroppedAndPassiveOrRecentConfigIsNotFetched() {
        val config = RemoteConfig.init(context).withUpdateListener(listener).disableABTestInitialization().build()
        config.defineDefaultValue("greeting", "hi")
        // The callback reads accept on each fetch, so the test can turn the config down first and
        // accept it later.
        var accept = false
        config.registerCallback(object : UpdateCallback {
            override fun shouldAcceptConfig(config: JSONObject) = accept
            // Extra params are added to the query URL-encoded, so "a b" is expected as "a+b".
            override fun retrieveAdditionalParams() = mapOf("segment" to "a b")
        })

        // The config is turned down, so the listener hears failed, nothing is stored and the
        // default "hi" remains.
        config.forceUpdate()
        waitForHeard(2)
        assertEquals(listOf("started", "failed"), heard)
        assertNull(prefs.getString("rcd", null))
        assertEquals("hi", config.getData<String>("greeting"))
        assertTrue(server.queries.single().endsWith("&segment=a+b"))

        // With the config accepted the update finishes. The onStart right after it finds a recent
        // config, reports unnecessary and makes no third request.
        accept = true
        config.forceUpdate()
        waitForHeard(4)
        config.onStart()
        waitForHeard(5)
        assertEquals(listOf("started", "failed", "started", "finished", "unnecessary"), heard)
        assertEquals("hello", config.getData<String>("greeting"))
        assertEquals(2, server.queries.size)

        // Clearing the preferences removes the stored config. The passive instance still reports
        // unnecessary with no request, so passive mode alone stops the fetch.
        prefs.edit().clear().commit()
        val passive = RemoteConfig.init(context).withUpdateListener(listener).withPassiveMode(true)
            .disableABTestInitialization().build()
        passive.onStart()
        waitForHeard(6)
        assertEquals("unnecessary", heard.last())
        assertEquals(2, server.queries.size)
    }

    @Test
    fun typedValuesComeFromTheStoredConfigOrTheDefaults() {
        val config = RemoteConfig.init(context).withUpdateListener(listener).withPassiveMode(true)
            .disableABTestInitialization().build()
        config.defineDefaultValue("tags", arrayOf("x"))
        config.defineDefaultValue("ids", arrayOf(1))
        config.defineDefaultValue("flags", arrayOf(false))
        config.defineDefaultValue("scores", intArrayOf(0))
        config.defineDefaultValue("missing", "kept")

        // setData on the passive instance applies the JSON without a request and reports finished.
        config.setData("""{"tags":["p","q"],"ids":[4,5],"flags":[true],"scores":[8],"late":9}""")
        waitForHeard(1)

        assertEquals(listOf("finished"), heard)
        // Array values are read back in the types their defaults set: Array<String>, Array<Int>,
        // Array<Boolean> and IntArray.
        assertArrayEquals(arrayOf("p", "q"), config.getData<Array<String>>("tags"))
        assertArrayEquals(arrayOf(4, 5), config.getData<Array<Int>>("ids"))
        assertArrayEquals(arrayOf(true), config.getData<Array<Boolean>>("flags"))
        assertArrayEquals(intArrayOf(8), config.getData<IntArray>("scores"))
        // A key missing from the data keeps its default.
        assertEquals("kept", config.getData<String>("missing"))
        // "late" is in the data but has no default, so reading it throws until a default is
        // defined. After that the stored 9 is returned.
        assertFalse(config.hasDefaultValue("late"))
        assertThrows(DefaultValueNotDefinedException::class.java) { config.getData<Int>("late") }
        config.defineDefaultValue("late", 0)
        assertEquals(9, config.getData<Int>("late"))
        // A null default records no type, so the name stays undefined.
        config.defineDefaultValue("none", null)
        assertFalse(config.hasDefaultValue("none"))
    }
}
