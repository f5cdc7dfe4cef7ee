package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.toDomain

internal class VerifierEventsSender(
    private val purchasesAnalytics: PurchasesAnalytics
) {

    fun sendSuccessEvents(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ) {
        // isAlreadyOwned is passed on only for restores, and the regular-purchase event ignores
        // it.
        if (isPurchaseRestore) {
            purchasesAnalytics.onRestoreReceiptValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isAlreadyOwned
            )
            purchasesAnalytics.onRestoreSucceeded(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isAlreadyOwned
            )
        } else {
            purchasesAnalytics.onReceiptValidated(
                purchase.toDomain(),
                purchase.validationRetryCount
            )
        }
    }

    fun sendDeniedEvent(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        errorCode: Int,
        errorMessage: String
    ) {
        if (isPurchaseRestore) {
            purchasesAnalytics.onRestoreReceiptNotValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isAlreadyOwned,
                errorCode,
                errorMessage
            )
            // The overall restore-failure event gets only the code and message, without purchase
            // details or the retry count.
            purchasesAnalytics.onRestoreFailed(
                errorCode,
                errorMessage
            )
        } else {
            purchasesAnalytics.onReceiptNotValidated(
                purchase.toDomain(),
                purchase.validationRetryCount,
                errorCode,
                errorMessage
            )
        }
    }

    fun sendFailedEvent(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        exception: Exception
    ) {
        // A null exception message becomes "Unknown", so the analytics calls always receive a
        // non-null string.
        val message = exception.message ?: "Unknown"
        if (isPurchaseRestore) {
            // The code is always VERIFICATION_FAILED, whatever the exception type. This keeps
            // these events apart from denials, which carry the verifier's own code.
            purchasesAnalytics.onRestoreFailedToValidate(
                purchase.toDomain(),
                purchase.validationRetryCount,
                isAlreadyOwned,
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                message
            )
            purchasesAnalytics.onRestoreFailed(
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                message
            )
        } else {
            purchasesAnalytics.onFailedToValidate(
                purchase.toDomain(),
                purchase.validationRetryCount,
                PurchaseErrorType.VERIFICATION_FAILED.errorCode,
                message
            )
        }
    }
}
