/*
 * Stores the expiry times of free-trial purchases as a string set in SharedPreferences and answers
 * whether any saved trial is still running.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

import com.eldatec.libs.billing.PurchaseInfo

import java.util.Date

internal class FreeTrialHandler(private val sharedPreferences: SharedPreferences) {

    /**
     * Only free-trial purchases are stored, and equal expiry times collapse into a single set
     * element.
     */
    fun saveFreeTrial(purchase: PurchaseInfo) {
        if (purchase.isFreeTrial) {
            val savedPurchases = getSavedFreeTrials()
            val newPurchases = savedPurchases + purchase.subscriptionExpireTime.toString()
            sharedPreferences.edit().putStringSet(FREE_TRIAL_KEY, newPurchases).apply()
        }
    }

    /**
     * Returns true when any saved expiry, read as epoch milliseconds, is later than the current
     * time; an empty set gives false.
     */
    fun isOnFreeTrial(): Boolean {
        val now = Date().time
        val freeTrials = getSavedFreeTrials()

        return if (freeTrials.any()) {
            freeTrials.any { it.toLong() > now }
        } else {
            false
        }
    }


    private fun getSavedFreeTrials(): Set<String> =
        sharedPreferences.getStringSet(FREE_TRIAL_KEY, emptySet()) ?: emptySet()

    companion object {
        private const val FREE_TRIAL_KEY = "free_trial_key"
    }
}
