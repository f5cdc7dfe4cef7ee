/*
 * Reads a stored consent number from a private SharedPreferences file. The instance constructed
 * most recently is held in a static slot that getInstance() returns.
 */
package com.beltatia.platform.core.playerconsent

import android.content.Context
import android.content.SharedPreferences

class PlayerConsent(private val context: Context) {
    companion object {
        private const val SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE"
        private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"

        /**
         * The last PlayerConsent constructed; null until one is.
         */
        private var instance: PlayerConsent? = null

        @JvmStatic
        fun getInstance(): PlayerConsent? {
            return instance
        }
    }

    enum class ConsentStatus(val value: Int) {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        companion object {
            /**
             * Looks up by array position, so any number outside 0..3 throws; for every entry the
             * position equals value.
             */
            fun valueOf(value: Int) = values()[value]
        }
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)

    init {
        // Each construction replaces the static instance, including one made with a different
        // Context.
        instance = this
    }

    @Suppress("unused")
    fun getLegacyConsent(): Int {
        return sharedPreferences.getInt(
            SHARED_PREFERENCES_PLAYER_CONSENT_KEY, ConsentStatus.Unknown.ordinal
        )
    }
}
