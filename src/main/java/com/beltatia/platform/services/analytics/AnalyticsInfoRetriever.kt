/*
 * Exposes legacy analytics identifiers and dates through static-callable accessors. Each one
 * passes the call straight to LegacyTopazInfoRetriever and returns its result unchanged, with no
 * caching.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever

object AnalyticsInfoRetriever {
    val legacyAdvertisingId: String?
        @JvmStatic
        get() = LegacyTopazInfoRetriever.getLegacyAdvertisingId()

    @JvmStatic
    fun getLegacyIsFirstRun(context: Context): Boolean {
        return LegacyTopazInfoRetriever.legacyIsFirstRun(context)
    }

    @JvmStatic
    fun getLegacyLastAccessDate(context: Context): String {
        return LegacyTopazInfoRetriever.getLastAccessDate(context)
    }

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String {
        return LegacyTopazInfoRetriever.getLegacyFirstInstallId(context)
    }

    @JvmStatic
    fun getLegacyActivationDate(context: Context): String {
        return LegacyTopazInfoRetriever.getActivationDate(context)
    }
}
