/*
 * Turns ReceiptVerifier's callback into a suspending true or false that PurchasesHandler awaits
 * for each purchase. On every outcome it first sends the matching verifier event, then updates
 * state or tells the listener, and only then resumes the coroutine. When acknowledgement
 * completes, the work is handed to a PurchaseSuccessCallback built from the restore flags, this
 * verifier and the purchase.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Verifies a purchase's receipt; a valid one is kept as purchased and acknowledged, and the
 * listener hears of its success once acknowledged. An invalid or unverifiable one reaches the
 * listener as an error.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    val purchasesListener: PurchasesListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    /**
     * Suspends until the verifier calls exactly one listener method; true only for a valid
     * receipt.
     */
    suspend fun validatePurchase(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean = suspendCoroutine { continuation ->
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            // The verifier must call exactly one of these methods, once. A second call would
            // resume the continuation again, and suspendCoroutine throws on that.
            override fun onValidReceipt(purchase: GooglePurchase) {
                eventsSender.sendSuccessEvents(purchase, isPurchaseRestore, isAlreadyOwned)
                // Added before acknowledgement starts, so it is held as purchased even while
                // acknowledgement keeps failing.
                purchasedProductsManager.addPurchase(purchase)
                purchaseAcknowledger.acknowledgePurchase(
                    purchase,
                    PurchaseSuccessCallback(isPurchaseRestore, isAlreadyOwned, this@PurchaseVerifier, purchase)
                )
                // Resumes without waiting for acknowledgement, which may retry without limit. A
                // result of true therefore means the receipt is valid, not that the purchase is
                // acknowledged.
                continuation.resume(true)
            }

            // Errors reach the listener during restores as well as for new purchases.
            override fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMessage: String) {
                eventsSender.sendDeniedEvent(purchase, isPurchaseRestore, isAlreadyOwned, errorCode, errorMessage)
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(purchase.sku, PurchaseErrorType.RECEIPT_INVALID, errorMessage)
                )
                // False makes PurchasesHandler leave the purchase out of the restore result and
                // not record it as unfinished.
                continuation.resume(false)
            }

            override fun onException(exception: Exception) {
                eventsSender.sendFailedEvent(purchase, isPurchaseRestore, isAlreadyOwned, exception)
                // A missing exception message is reported as "Unknown".
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        purchase.sku,
                        PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                        exception.message ?: "Unknown"
                    )
                )
                continuation.resume(false)
            }
        })
    }
}
