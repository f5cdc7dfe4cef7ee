package com.beltatia.platform.services.remoteconfig.abtest

/**
 * Hears when the A/B tests of a config update have been handled; success is false once the
 * retries after failed updates are used up.
 */
interface ABTestListener {
    /**
     * Empty by default, so implementers override it only when they need the outcome.
     */
    fun onTestsHandled(success: Boolean) {}
}
