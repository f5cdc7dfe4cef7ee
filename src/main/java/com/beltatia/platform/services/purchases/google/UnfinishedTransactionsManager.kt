/*
 * Stores the skus in SharedPreferences under one key. Add and remove read the whole set, change it
 * and write it back, and they are synchronized so two changes on this instance do not overwrite
 * each other.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Keeps, across restarts, the skus whose purchase was handed to the game and not yet finished
 * with finishTransaction.
 */
internal class UnfinishedTransactionsManager(
    private val sharedPreferences: SharedPreferences
) {

    @Synchronized
    fun addUnfinishedTransaction(sku: String) {
        save(getUnfinishedTransactions() + sku)
    }

    @Synchronized
    fun removeUnfinishedTransaction(sku: String) {
        save(getUnfinishedTransactions() - sku)
    }

    /**
     * Returns a copy of the stored set, and an absent key gives an empty set. Duplicate skus
     * collapse, so one entry stands for every unfinished purchase of that sku.
     */
    fun getUnfinishedTransactions(): Set<String> =
        sharedPreferences.getStringSet(UNFINISHED_TRANSACTIONS_KEY, null)?.toSet() ?: emptySet()

    private fun save(skus: Set<String>) {
        // The edit extension applies the change. The in-memory value updates at once and the disk
        // write follows in the background.
        sharedPreferences.edit { putStringSet(UNFINISHED_TRANSACTIONS_KEY, skus) }
    }

    private companion object {
        const val UNFINISHED_TRANSACTIONS_KEY = "unfinished_transactions"
    }
}
