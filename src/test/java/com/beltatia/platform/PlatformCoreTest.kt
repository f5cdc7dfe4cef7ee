/*
 * Robolectric tests of the platform core helpers, run against the application context and its
 * shadow system services. DeviceInfo is checked for region, language, timezone, Play services
 * presence and installed packages. ApplicationEvents is checked for lifecycle delivery and removal
 * of observers, and PlatformIdentification for the legacy install id kept in shared preferences.
 * PlayerConsent is checked for its stored consent value, and Telemetry for how it maps instrument
 * names to the ids its observer returns. The device test changes the JVM default locale and
 * timezone and puts them back in a finally block.
 */
package com.beltatia.platform

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import com.beltatia.platform.core.applicationevents.ApplicationEvents
import com.beltatia.platform.core.applicationevents.IAndroidLifecycleEventObserver
import com.beltatia.platform.core.playerconsent.PlayerConsent
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver
import com.beltatia.platform.core.telemetry.Telemetry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class PlatformCoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun deviceInfoReadsRegionLanguageTimezoneAndInstalledPackages() {
        // The shadow lets the test set the SIM and network country codes that region detection
        // reads.
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Saved because Locale and TimeZone defaults are JVM-wide; the finally block puts them
        // back so later tests see the usual defaults.
        val locale = Locale.getDefault()
        val timeZone = TimeZone.getDefault()
        try {
            // The lowercase SIM code "br" is expected back uppercased as "BR".
            telephony.setSimCountryIso("br")
            assertEquals("BR", DeviceInfo.getRegionCode(context))
            // Both country sources are emptied, so only the locale is left. Its country is the
            // numeric 419, and the expected region is "US" rather than "419".
            telephony.setSimCountryIso("")
            telephony.setNetworkCountryIso("")
            Locale.setDefault(Locale("es", "419"))
            assertEquals("US", DeviceInfo.getRegionCode(context))
            // The language "fil" is expected to come back as "en", not as "fil".
            Locale.setDefault(Locale("fil", "PH"))
            assertEquals("en", DeviceInfo.getLanguageCode())
            // An offset of minus three and a half hours is expected as "-0330": a sign, two-digit
            // hours and two-digit minutes, with no colon.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"))
            assertEquals("-0330", DeviceInfo.getRegionTimezone())
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(timeZone)
        }

        // The Robolectric package manager starts without the Play services package, so this is
        // false until the next line installs it.
        assertFalse(DeviceInfo.isGooglePlayServicesAvailable(context))
        // A PackageInfo with only its package name set is enough to make the check true.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertTrue(DeviceInfo.isGooglePlayServicesAvailable(context))
        // Only names that are installed come back, so "com.missing.app" is dropped from the
        // result.
        assertArrayEquals(
            arrayOf("com.google.android.gms"),
            DeviceInfo.getInstalledApps(context, arrayOf("com.google.android.gms", "com.missing.app"))
        )
    }

    @Test
    fun applicationEventsDeliverTheLifecycleUntilUnregistered() {
        val heard = mutableListOf<String>()
        // Records lifecycle callbacks in the order they arrive, so the test can compare the exact
        // sequence.
        val observer = object : IAndroidLifecycleEventObserver {
            override fun OnActivityCreated() { heard.add("created") }
            override fun OnActivityResumed() { heard.add("resumed") }
            override fun OnActivityStopped() { heard.add("stopped") }
            override fun OnActivityDestroyed() { heard.add("destroyed") }
        }
        val kept = mutableListOf<String>()
        // This observer only records destroys and stays registered, which shows that unregistering
        // one observer leaves the other in place.
        val other = object : IAndroidLifecycleEventObserver {
            override fun OnActivityCreated() {}
            override fun OnActivityResumed() {}
            override fun OnActivityStopped() {}
            override fun OnActivityDestroyed() { kept.add("destroyed") }
        }
        // This activity is already created and resumed before anything is registered, so those two
        // callbacks are never heard from it.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // The activity passed here does not limit delivery. The observer hears the second
        // activity's creation and this one's stop and destroy.
        ApplicationEvents.register(first.get(), observer)
        ApplicationEvents.register(first.get(), other)
        // Built after registration, so its create and resume give "created" and "resumed", the
        // first two entries in heard.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // The interface has no pause callback, so this chain adds only "stopped" and "destroyed",
        // which brings heard to four entries.
        first.pause().stop().destroy()
        assertEquals(listOf("created", "resumed", "stopped", "destroyed"), heard)

        // The observer is removed through a different activity from the one used to register it,
        // and it still hears nothing more: heard stays at four.
        ApplicationEvents.unregister(second.get(), observer)
        second.pause().stop().destroy()
        assertEquals(4, heard.size)
        // The observer still registered goes on hearing the lifecycle.
        assertEquals(listOf("destroyed", "destroyed"), kept)
    }

    @Test
    fun legacyFirstInstallIdFallsBackToTheTopazStore() {
        // Writes the id into the topaz_install_info preferences with no other install id stored,
        // and the lookup is expected to return that value.
        context.getSharedPreferences("topaz_install_info", Context.MODE_PRIVATE).edit()
            .putString("first_install_id", "fiu-topaz").commit()
        assertEquals("fiu-topaz", PlatformIdentification.getLegacyFirstInstallId(context))
    }

    @Test
    fun playerConsentReadsTheStoredValue() {
        // Constructing PlayerConsent makes it the instance that getInstance returns.
        val consent = PlayerConsent(context)
        assertSame(consent, PlayerConsent.getInstance())
        // With nothing stored yet, the legacy consent is expected to be Unknown's value.
        assertEquals(PlayerConsent.ConsentStatus.Unknown.value, consent.getLegacyConsent())
        // Once 2 is stored under TFG_GDPR_CONSENT_VALUE, the legacy value is expected to map to
        // Granted through valueOf.
        context.getSharedPreferences("TFGGdprHelper", Context.MODE_PRIVATE).edit()
            .putInt("TFG_GDPR_CONSENT_VALUE", 2).commit()
        assertEquals(PlayerConsent.ConsentStatus.Granted, PlayerConsent.ConsentStatus.valueOf(consent.getLegacyConsent()))
    }

    @Test
    fun telemetryForwardsToTheObserverByInstrumentId() {
        val calls = mutableListOf<String>()
        Telemetry.setObserver(object : IAndroidTelemetryObserver {
            // Returns "counter-1", which later counter calls are expected to use in place of the
            // name "purchases".
            override fun createCounter(name: String, description: String, unit: String, tags: String): String? {
                calls.add("createCounter $name $description $unit $tags"); return "counter-1"
            }
            override fun addCounter(instrument: String, value: Int, tags: String) { calls.add("addCounter $instrument $value $tags") }
            // Returns null, so "balance" gets no id. The later setGauge call is expected not to
            // reach the observer, and the expected list has no setGauge entry.
            override fun createGauge(name: String, description: String, unit: String, tags: String): String? = null
            override fun setGauge(instrument: String, value: Int, tags: String) { calls.add("setGauge $instrument") }
            override fun createHistogram(name: String, description: String, unit: String, tags: String, explicitBounds: String): String? {
                calls.add("createHistogram $name $explicitBounds"); return "histogram-1"
            }
            override fun observeHistogram(instrument: String, value: Double, tags: String) { calls.add("observeHistogram $instrument $value $tags") }
        })
        val telemetry = Telemetry()
        // No tags are given here, and the observer is expected to receive the tags text as null.
        telemetry.createCounter("purchases", "bought", "1")
        // The tags map is expected to arrive as the JSON object text {"sku":"gems"}, with the name
        // swapped for "counter-1".
        telemetry.addCounter("purchases", 2, mapOf("sku" to "gems"))
        telemetry.createGauge("balance")
        telemetry.setGauge("balance", 5)
        // No counter was created under this name, so nothing is forwarded for this call.
        telemetry.addCounter("never-created", 1)
        // The bounds list is expected as the JSON array text "[0.5,1.0]".
        telemetry.createHistogram("latency", explicitBounds = listOf(0.5, 1.0))
        // A ConcurrentHashMap of tags is expected to serialize the same way as an ordinary map.
        telemetry.observeHistogram("latency", 0.7, ConcurrentHashMap(mapOf("store" to "google")))
        assertEquals(
            listOf(
                "createCounter purchases bought 1 null",
                "addCounter counter-1 2 {\"sku\":\"gems\"}",
                "createHistogram latency [0.5,1.0]",
                "observeHistogram histogram-1 0.7 {\"store\":\"google\"}"
            ),
            calls
        )
    }
}
