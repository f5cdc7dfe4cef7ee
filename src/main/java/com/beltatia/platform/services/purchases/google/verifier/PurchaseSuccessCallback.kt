/*
 * Deferred action that converts a Google purchase to its domain form and reports it to the
 * verifier's purchases listener.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.toDomain

internal class PurchaseSuccessCallback(
    private val isPurchaseRestore: Boolean,
    private val isAlreadyOwned: Boolean,
    private val verifier: PurchaseVerifier,
    private val purchase: GooglePurchase
) : () -> Unit {
    override fun invoke() {
        // New purchases are always reported, but restores are reported only when the purchase is
        // already owned.
        if(!isPurchaseRestore || isAlreadyOwned) {
            verifier.purchasesListener.onPurchaseSuccess(
                purchase = purchase.toDomain()
            )
        }
    }

}
