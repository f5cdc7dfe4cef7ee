package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.VerifierResultCode

/**
 * Result of one verification call: the response for SUCCESS, the error for the others.
 */
internal data class ReceiptVerifierResult(
    val code: VerifierResultCode,
    val response: ReceiptVerifierResponse? = null,
    val errorMessage: String? = null,
    val errorCode: Int? = null
)
