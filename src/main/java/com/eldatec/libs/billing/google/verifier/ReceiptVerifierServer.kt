/*
 * Posts a receipt to a verifier URL and turns the HTTP outcome into a result code: SUCCESS with
 * the server's fields, KEEP_TRYING for retryable errors, or FAILURE. The service comes from
 * ServiceFactory unless another is passed in, which lets tests supply their own.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.core.Logger

@Suppress("BlockingMethodInNonBlockingContext")
internal class ReceiptVerifierServer(private val verifierService: ReceiptVerifierService = ServiceFactory.receiptVerifierService) {

    /**
     * serverAddress is a full URL that replaces Retrofit's base URL for this call.
     */
    suspend fun verify(serverAddress: String, body: ReceiptVerifierBody): ReceiptVerifierResult {
        return try {
            val response = verifierService.validateReceipt(serverAddress, body)
            val httpCode = response.code()
            val validation = response.body()
            Logger.log(this, "Validation result: code=%d, response=%s", httpCode, validation.toString())
            when {
                // A 200 with an empty body does not match here and falls through to FAILURE.
                httpCode == 200 && validation != null -> {
                    ReceiptVerifierResult(
                        code = VerifierResultCode.SUCCESS,
                        timestamp = validation.timestamp,
                        signature = validation.signature,
                        subscriptionExpireTimestampSec = validation.subscriptionExpireTimestampSec,
                        isFreeTrial = validation.isFreeTrial,
                        account = validation.account,
                        isUpgraded = validation.isUpgraded,
                        cancellationDateTime = validation.cancellationDateTime,
                        receiptType = validation.receiptType
                    )
                }
                // 403 and any 5xx code are treated as retryable, while codes such as 400 or 404
                // give FAILURE.
                httpCode == 403 || httpCode >= 500 -> {
                    ReceiptVerifierResult(code = VerifierResultCode.KEEP_TRYING)
                }
                else -> ReceiptVerifierResult(code = VerifierResultCode.FAILURE)
            }
        } catch (e: Exception) {
            Logger.log(this, "Exception: %s", e.message)
            // Any exception, such as a network or parsing error, maps to KEEP_TRYING rather than
            // FAILURE.
            ReceiptVerifierResult(code = VerifierResultCode.KEEP_TRYING)
        }
    }
}
