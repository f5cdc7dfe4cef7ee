package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.PurchasesStoreType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Locale

/**
 * Handles the purchases the store reports: new ones from a purchase flow, owned ones from the
 * query made at start and from a restore.
 */
internal class PurchasesHandler(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
) {

    /**
     * Ids of owned purchases found verified at start: their success was counted when they were
     * bought.
     */
    private val alreadyProcessedPurchases = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Hands out the live synchronized set, not a copy, so iterating it needs a lock on that set.
     */
    fun getAlreadyProcessedPurchases(): Set<String> = alreadyProcessedPurchases

    /**
     * Handles the owned purchases of a query. A restore verifies them all again and reports the
     * valid ones. At start, the purchases verified earlier are not verified again (those the game
     * never finished are handed to it again); the others go through verification as new.
     */
    fun handlePurchases(purchases: List<GooglePurchase>, isRestore: Boolean) {
        // The query cleared the stored purchases; the owned ones it found take their place.
        purchases.forEach { purchasedProductsManager.addPurchase(it) }
        // A restore skips the verified-at-start shortcut: every owned purchase is checked again
        // and none is marked as already processed.
        if (isRestore) {
            processPurchases(purchases, true)
            return
        }
        // Ids are "orderId/token", so a purchase matches only when both its order id and token are
        // unchanged.
        val verifiedIds = receiptVerifier.getVerifiedPurchases().map { it.id }
        val (verified, notVerified) = purchases.partition { verifiedIds.contains(it.id) }
        val unfinishedTransactions = unfinishedTransactionsManager.getUnfinishedTransactions()
        verified.forEach { purchase ->
            alreadyProcessedPurchases.add(purchase.id)
            // Only skus the game has not finished are reported again; finished ones stay silent.
            if (unfinishedTransactions.contains(purchase.sku)) {
                purchasesListener.onPurchaseSuccess(purchase.toDomain())
            }
        }
        // The restore flag is off here, so these are reported as paid and then verified like new
        // purchases.
        processPurchases(notVerified, false)
    }

    /**
     * Pending purchases wait for their payment and are skipped. A new purchase is reported as paid
     * before its receipt is verified; a restore reports, once every receipt has been checked, the
     * purchases found valid.
     */
    fun processPurchases(purchases: List<GooglePurchase>, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean = false) {
        // Unconfined runs on the calling thread until the first suspension, so every payment
        // report is sent before this returns. The rest continues on the thread that answers the
        // verification.
        CoroutineScope(Dispatchers.Unconfined).launch {
            val validations = purchases
                .filter { it.purchaseState == GooglePurchase.PURCHASED }
                .map { purchase ->
                    if (!isPurchaseRestore) {
                        purchasesAnalytics.onPaymentSucceeded(
                            sku = purchase.sku,
                            transactionId = purchase.orderId,
                            transactionDate = purchase.purchaseTime,
                            storeProvider = PurchasesStoreType.GOOGLE.name.lowercase(Locale.ROOT),
                            purchasesFlowAnalyticsData = null
                        )
                        purchasesListener.onPaymentOk(purchase.toDomain())
                    }
                    async {
                        val valid = purchaseVerifier.validatePurchase(purchase, isPurchaseRestore, isAlreadyOwned)
                        // A new purchase, or an owned one being verified again, is recorded as
                        // unfinished; a plain restore is not.
                        if (valid && (!isPurchaseRestore || isAlreadyOwned)) {
                            // Handed to the game, which finishes it with finishTransaction.
                            unfinishedTransactionsManager.addUnfinishedTransaction(purchase.sku)
                        }
                        // Invalid purchases give null here, and filterNotNull drops them below.
                        purchase.takeIf { valid }
                    }
                }
            val validPurchases = validations.awaitAll().filterNotNull()
            // Success is always true here, even when the list is empty or some receipts failed.
            if (isPurchaseRestore && !isAlreadyOwned) {
                Logger.log(this@PurchasesHandler, "Restored ${validPurchases.size} purchases")
                purchasesListener.onPurchasesRestoreFinished(true, validPurchases.map { it.toDomain() })
            }
        }
    }
}
