/*
 * Builds the remote configuration request URL and the Basic authorization header value.
 * get(context, ...) picks a base host, appends the fixed query from getQueryBasicParameters plus
 * any caller parameters, and stores the result in URL. The no-argument get() hands that stored
 * value back, so it returns an empty string until a URL has been built. Query values go through
 * encode, and the header comes from one of two encrypted credential strings, chosen by the debug
 * flag.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64

import com.eldatec.libs.core.Cipher
import com.beltatia.platform.DeviceInfo as DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

internal object RemoteConfigUrl {

    private const val REMOTE_CONFIG_PRODUCTION_URL = "https://config.service.example"
    private const val REMOTE_CONFIG_STAGING_URL = "https://config-staging.service.example"

    /**
     * Contains the URL generated in the last request.
     */
    private var URL = ""

    //
    // Credentials
    //
    // do not share these credentials
    //
    // ====================================================

    private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUrijYEHxjo2i2wi8WxTsJH5XN2NBJk1Sj0aaQrjPdl="
    private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV=="

    //
    // ====================================================

    /**
     * Returns the URL generated in the last request.
     */
    @JvmStatic
    fun get(): String {
        return URL
    }

    /**
     * Builds a URL ready for request, based on [debug], and keeps it as the last generated URL.
     *
     * @param additionalParams extra query parameters appended to the URL
     */
    @JvmStatic
    fun get(context: Context, additionalParams: Map<String, String>?, debug: Boolean): String {
        val url = StringBuilder()

        // A remoteconfig.url system property wins over both constants; without it, debug true
        // selects staging and false selects production.
        url.append(System.getProperty("remoteconfig.url") ?: if (debug)  REMOTE_CONFIG_STAGING_URL else REMOTE_CONFIG_PRODUCTION_URL)
        url.append("/config?")
        url.append(getQueryBasicParameters(context))

        if (additionalParams != null) {
            for ((key, value) in additionalParams) {
                url.append("&$key=${encode(value)}")
            }
        }

        // Overwritten on every call, so get() reflects only the most recent build.
        URL = url.toString()
        return URL
    }

    @JvmStatic
    fun getAuthProperty(debug: Boolean): String {
        val credentials = Cipher.decrypt(if (debug) REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS else REMOTE_CONFIG_ENCRYPTED_CREDENTIALS)
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; the result is "Basic
        // " followed by the encoded, decrypted credentials.
        return "Basic ${Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)}"
    }

    @JvmStatic
    fun getQueryBasicParameters(context: Context): String {

        // The bundle_id value is appended below; the string has no leading ampersand because it
        // follows the "?" added by get.
        var parameters = "bundle_id="

        val packageName = context.packageName
        val buildNumber = DeviceInfoRetriever.getAppVersionCode(context)
        val gameVersion = DeviceInfoRetriever.getAppVersionName(context) ?: ""
        val countryCode = DeviceInfoRetriever.getRegionCode(context)
        val languageCode = DeviceInfoRetriever.getLanguageCode()
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        val advertisingId = AnalyticsInfoRetriever.legacyAdvertisingId ?: ""
        val fuid = AnalyticsInfoRetriever.getLegacyActivationDate(context)
        val fiu = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        val freshInstall = AnalyticsInfoRetriever.getLegacyIsFirstRun(context)

        // Hack: remove stuff after "-", ex.: 1.44.0-alpha-nogpg
        val dashIndex = gameVersion.indexOf('-')
        // dashIndex <= 0 keeps the whole name both when there is no dash (-1) and when the dash is
        // the first character, so "-beta" stays "-beta" instead of becoming empty.
        val gameVersionFixed = if (dashIndex <= 0) gameVersion else gameVersion.substring(0, dashIndex)

        parameters += encode(packageName)
        parameters += "&platform=${encode("android")}"
        // Not encoded: a version code and a boolean contain no characters that need
        // escaping.
        parameters += "&build_n=$buildNumber"
        parameters += "&game_v=${encode(gameVersionFixed)}"
        parameters += "&lib_v=${encode("1.44.0-alpha-nogpg-rc.6")}"
        parameters += "&os_v=${encode(Build.VERSION.RELEASE)}"
        parameters += "&region=${encode(countryCode)}"
        parameters += "&language=${encode(languageCode)}"
        parameters += "&device_type=${encode(deviceModel)}"
        parameters += "&adid=${encode(advertisingId)}"
        parameters += "&activation_date=${encode(fuid)}"
        parameters += "&fiu=${encode(fiu)}"
        parameters += "&fresh_install=$freshInstall"

        return parameters
    }

    /**
     * Empty input returns "" without calling URLEncoder; an UnsupportedEncodingException is logged
     * and also yields "", so the parameter is sent empty and the build does not fail. URLEncoder
     * turns spaces into "+".
     */
    private fun encode(value: String): String {
        if (value.isNotEmpty()) {
            try {
                return URLEncoder.encode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Logger.warn(RemoteConfigUrl::class.java, e)
            }
        }

        return ""
    }
}
