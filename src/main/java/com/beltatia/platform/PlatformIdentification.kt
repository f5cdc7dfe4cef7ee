/*
 * Reads install and advertising identifiers from the package manager, the advertising ID client,
 * default shared preferences and a legacy provider queried by app key. Each method is a separate
 * stateless call, and most turn absent or failed lookups into an empty string or 0.
 */
package com.beltatia.platform

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object PlatformIdentification {

    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun getBuildNumber(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        try {
            // API 28+ reads longVersionCode, which includes the major version. Earlier versions
            // only have the int versionCode.
            val buildNumber: String =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString() //API versions 28+
                } else {
                    packageInfo.versionCode.toString() //API versions < 28
                }
            return buildNumber
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "android-build-number-not-available"
        }
    }

    /**
     * Gets the advertisting ID from the AdvertisingIdClient
     * Must be called from a background thread only
     */
    @JvmStatic
    fun getAdId(context: Context): String {
        var adId: String = ""

        // Any exception from the blocking lookup leaves the result as an empty string.
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return adId
    }

    /**
     * @return true if user has opted out of ad tracking
     */
    @JvmStatic
    fun getLimitedAdTrackingEnabled(context: Context) : Boolean {
        // Makes its own lookup, separate from getAdId. On failure it returns false, which reads as
        // not opted out.
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context) : String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        //falls back to the legacy DB only if prefs return null
        val legacyFiu = preferences.getString("fiu", null)
            ?: LegacyTopazInfoRetriever.getLegacyFirstInstallId(context)
        var firstUserId = ""

        // An empty or whitespace value from either source becomes an empty string.
        if (!legacyFiu.isNullOrBlank()) {
            firstUserId =  legacyFiu
        }

        return firstUserId;
    }

    @Throws(ParseException::class)
    @JvmStatic
    fun getLegacyFirstInstallTimestamp(context: Context) : Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key defaults to "", which convertToUnixTimestamp maps to 0.
        val legacyInstallTimestamp = preferences.getString("activation_date", "")

        return convertToUnixTimestamp(legacyInstallTimestamp)
    }

    /**
     * Parses a yyyy-MM-dd string as midnight in the default time zone and returns seconds since
     * the epoch. Null or blank input gives 0, and text that cannot be parsed throws
     * ParseException.
     */
    @Throws(ParseException::class)
    fun convertToUnixTimestamp(dateString: String?) : Long {
        if (dateString.isNullOrBlank()) {
            return 0
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val legacyInstallTimestamp = sdf.parse(dateString)
        val calendar = Calendar.getInstance()
        calendar.time = legacyInstallTimestamp
        return calendar.timeInMillis / 1000
    }

    @JvmStatic
    fun getLegacyInstallId(context: Context, appKey: String) :String {
        var cursor: Cursor? = null
        var uuid: String ?= null

        try {
            // Binds appKey as the query argument and reads only the uuid of the first matching
            // api_keys row.
            cursor = LocalyticsProvider.getInstance(context, appKey)
                .query("api_keys", arrayOf("uuid"), String.format("%s = ?", "api_key"), arrayOf(appKey), null)

            if (cursor.moveToFirst()) {
                uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
            }
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }

        // No matching row and a blank uuid both give an empty string.
        if (uuid.isNullOrBlank()) {
            return ""
        } else {
            return uuid
        }
    }

}
