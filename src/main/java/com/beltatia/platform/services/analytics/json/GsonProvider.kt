package com.beltatia.platform.services.analytics.json

import com.google.gson.Gson

/**
 * The one Gson instance the analytics classes share.
 */
object GsonProvider {
    @JvmStatic
    val gsonInstance: Gson = Gson()
}
