package com.beltatia.platform.services.analytics

/**
 * Edits the header map sent with each upload.
 */
fun interface AnalyticsHeaderModifier {
    /**
     * Changes go straight into header; nothing is returned.
     */
    fun editHeader(header: MutableMap<String, String>)
}
