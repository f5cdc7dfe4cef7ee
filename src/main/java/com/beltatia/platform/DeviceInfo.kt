/*
 * Gathers device, app and locale facts from Android system services, build constants and package
 * metadata. Every public method is a static call that reads current values each time, so they can
 * be called in any order. Many lookups fall back to fixed defaults instead of throwing: an empty
 * string, "0", null, "en" or "US".
 */
package com.beltatia.platform

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DeviceInfo {

    private val tag = DeviceInfo::class.java.simpleName
    /**
     * An Android ID equal to this value, compared after lowercasing, is reported as an empty
     * string, as is a null ID.
     */
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"

    @JvmStatic
    fun getAndroidId(context: Context): String{
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        androidId?.let {
            if (androidId.lowercase(Locale.getDefault()) == INVALID_ANDROID_ID) {
                return ""
            }
            return androidId
        }
        return ""
    }

    @JvmStatic
    fun getAppVersionCode(context: Context): String {
        // The long version code packs the major version into the upper 32 bits on API 28+. If the
        // app's own package is not found, the result is "0".
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.w(tag, "Couldn't get version code", ex)
            return "0"
        }
        return PackageInfoCompat.getLongVersionCode(packageInfo).toString()
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? {
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.w(tag, "Couldn't get version name", ex)
            return null
        }
        return packageInfo.versionName
    }

    @JvmStatic
    fun getSystemVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JvmStatic
    fun getSystemSdkInt(): Int {
        return Build.VERSION.SDK_INT
    }

    @JvmStatic
    fun getSystemBootTime(): Long {
        // Wall-clock time minus the milliseconds since boot, sleep included, gives the epoch time
        // of boot in milliseconds. The result shifts if the system clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    /**
     * @return 2 characters alphabetical ISO 639-1 language code, or "en" if the system one is invalid
     */
    @JvmStatic
    fun getLanguageCode(): String {
        // An empty or three-letter language from the locale fails isValidLanguage, so "fil", for
        // example, becomes "en".
        val languageCode = Locale.getDefault().language

        if (!isValidLanguage(languageCode)) {
            Log.w(tag, "Illegal language code '" + languageCode + "'")
            return "en"
        }

        return languageCode.lowercase(Locale.US)
    }

    /**
     * @return 2 characters alphabetical ISO 3166-1 region code, or "US" if none valid is found
     */
    @JvmStatic
    fun getRegionCode(context: Context): String {
        var regionCode: String? = null
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Prefers the SIM country. Only when that is empty and the phone is not CDMA does it try
        // the network country. Any exception here is swallowed so the locale fallback still runs.
        try {
            if (!manager.simCountryIso.isNullOrEmpty()) {
                regionCode = manager.simCountryIso
            } else if (manager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                if (!manager.networkCountryIso.isNullOrEmpty()) {
                    regionCode = manager.networkCountryIso
                }
            }
        } catch (_: Exception) {}

        if (regionCode == null) {
            regionCode = getSystemRegionCode()
        }

        // An empty country or "419" fails the two-letter check and yields "US", while "de" is
        // returned as "DE".
        if (!isValidRegion(regionCode)) {
            Log.w(tag, "Illegal region code '$regionCode'")
            return "US"
        }

        return regionCode.uppercase(Locale.US)
    }

    @JvmStatic
    fun getRegionTimezone(): String {
        val tz = TimeZone.getDefault()
        val now = GregorianCalendar.getInstance(tz).timeInMillis
        val offset = tz.getOffset(now)
        // Integer division truncates toward zero. For an offset of -16200000 ms, hours are -4 and
        // minutes are -270 % 60 = -30, and abs on each gives "-0430". An offset of +19800000 gives
        // "+0530". The offset is taken at the current instant, so it includes any daylight saving
        // now in effect.
        return String.format(Locale.US, "%s%02d%02d",(if(offset >= 0) "+" else "-"), abs(offset / 3600000), abs((offset / 60000) % 60))
    }

    @JvmStatic
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun getDevice(): String {
        return Build.DEVICE ?: "UNDEFINED"
    }

    @JvmStatic
    fun getBrand(): String {
        return Build.BRAND ?: "UNDEFINED"
    }

    @JvmStatic
    fun isRooted(): Boolean {
        try {
            val paths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )
            for (path in paths) {
                if (File(path).exists()) {
                    return true
                }
            }
        } catch (_: SecurityException) {
        }
        // Also reached when a SecurityException interrupts the path scan, so a blocked check
        // reports not rooted.
        return false
    }

    /**
     * Requires exactly two characters that Character.isLetter accepts, which includes non-ASCII
     * letters. The caller normalises case afterwards.
     */
    private fun isValidLanguage(languageCode: String): Boolean {
        @Suppress("LocalVariableName")
        val LANGUAGE_CODE_LENGTH = 2
        return (!TextUtils.isEmpty(languageCode)) && (languageCode.length == LANGUAGE_CODE_LENGTH)
                && Character.isLetter(languageCode[0]) && Character.isLetter(languageCode[1])
    }

    private fun getSystemRegionCode(): String {
        return Locale.getDefault().country
    }

    private fun isValidRegion(regionCode: String): Boolean {
        @Suppress("LocalVariableName")
        val REGION_CODE_LENGTH = 2
        return (!TextUtils.isEmpty(regionCode)) && (regionCode.length == REGION_CODE_LENGTH)
                && Character.isLetter(regionCode[0]) && Character.isLetter(regionCode[1])
    }

    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context) : Boolean {
        // Any status other than SUCCESS, such as Play services being missing, disabled or
        // outdated, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * Collects the process name of each given package that resolves. Absent packages are logged
     * and skipped, so the result may be shorter than the input but keeps the input order.
     */
    @JvmStatic
    fun getInstalledApps(context: Context, bundleIds: Array<String>): Array<String> {
        val packageManager: PackageManager = context.packageManager
        var installedApps: Array<String> = arrayOf()
        for (bundleId in bundleIds) {
            try {
                val applicationInfo: ApplicationInfo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationInfo = packageManager.getApplicationInfo(bundleId, PackageManager.ApplicationInfoFlags.of(0L))
                } else {
                    applicationInfo = packageManager.getApplicationInfo(bundleId, 0)
                }
                installedApps += applicationInfo.processName
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d(tag, "Package not found: $bundleId", e)
            }
        }
        return installedApps
    }
}
