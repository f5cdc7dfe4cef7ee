package com.beltatia.platform.services.analytics

/**
 * Told the length of a session, in seconds, once the upload that carries its close is done.
 */
interface OnSessionCloseListener {
    /**
     * The length is in seconds with a fraction, e.g. a session of 90 500 ms gives 90.5.
     */
    fun OnUploadCloseEventWithSessionLength(sessionLength: Double)

    companion object {
        /**
         * The listener the Builder uses when none is given: it does nothing.
         */
        @JvmStatic
        fun createDefaultSessionCloseListener(): OnSessionCloseListener {
            return object : OnSessionCloseListener {
                override fun OnUploadCloseEventWithSessionLength(sessionLength: Double) {}
            }
        }
    }
}
