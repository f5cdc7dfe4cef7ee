/*
 * Checks a Google purchase receipt with a remote verifier server in a background coroutine, then
 * sends the outcome to a listener or a retry callback. The shared SyncData marks when a final
 * answer has been given, and results that arrive after it is set are dropped. A successful
 * response must carry a signature that matches the embedded public key over the token, SKU,
 * purchase signature, server timestamp and, if present, the expiry. A valid response copies its
 * fields onto the purchase before onValidReceipt is called. Retryable codes and exceptions go to
 * onRetry as RetryInfo and leave the finished flag unset.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierBody
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.eldatec.libs.billing.ReceiptType
import com.eldatec.libs.billing.google.verifier.Security
import com.eldatec.libs.billing.google.verifier.SyncData
import com.eldatec.libs.billing.google.verifier.VerifierResultCode
import com.beltatia.platform.services.purchases.google.GooglePurchase
import java.security.PublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val serverAddress: String,
    private val enabledServices: List<String>,
    private val body: ReceiptVerifierBody,
    private val purchase: GooglePurchase,
    private val sync: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val onRetry: (RetryInfo) -> Unit
) {

    companion object {
        private const val SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }

    private var task: Job? = null

    fun startTask() {
        // The job runs on the IO dispatcher, so the listener and onRetry are called from a
        // background thread and not from the caller's thread.
        task = CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = server.verify(serverAddress, enabledServices, body)

                // The check comes after the network call because SyncData can be shared. If
                // another task has already delivered a final answer for this purchase, this result
                // is dropped without any callback.
                if (sync.finished)
                    return@launch

                when (result.code) {
                    VerifierResultCode.SUCCESS -> {
                        // The flag is set before the signature check, so a success with a bad
                        // signature still counts as final and is not retried.
                        sync.finished = true
                        result.response?.let { response ->
                            when {
                                !isSignatureValid(response) ->
                                    listener.onInvalidReceipt(
                                        purchase,
                                        PurchaseErrorType.SIGNATURE_INVALID.errorCode,
                                        "Signature did not match."
                                    )
                                else -> {
                                    // The server gives the expiry in seconds, and the purchase
                                    // stores milliseconds, so 90 becomes 90000. If the value is
                                    // zero or negative, or the purchase is not a subscription, the
                                    // existing expiry is kept.
                                    if (purchase.isSubscription && response.subscriptionExpireTimestampSec > 0)
                                        purchase.subscriptionExpireTime =
                                            response.subscriptionExpireTimestampSec * 1000

                                    purchase.freeTrial = response.isFreeTrial
                                    purchase.account = response.account
                                    purchase.upgraded = response.isUpgraded
                                    purchase.cancellationDateTime = response.cancellationDateTime
                                    purchase.receiptType = ReceiptType.mapType(response.receiptType)

                                    listener.onValidReceipt(purchase)
                                }
                            }
                        }
                    }
                    // Unlike the other two codes, this one leaves sync.finished false, so a later
                    // attempt can still deliver a result.
                    VerifierResultCode.KEEP_TRYING -> onRetry(
                        RetryInfo(
                            sync,
                            result.errorMessage ?: "Internal_Error_Failed_To_Validate",
                            purchase,
                            listener
                        )
                    )

                    VerifierResultCode.FAILURE -> {
                        sync.finished = true
                        // A missing server error code is reported as 0, and a missing message
                        // falls back to text naming the order ID.
                        listener.onInvalidReceipt(
                            purchase,
                            result.errorCode ?: 0,
                            result.errorMessage
                                ?: "The receipt for ${purchase.orderId} was considered invalid."
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception from the server call or from a listener callback is treated as
                // retryable rather than as an invalid receipt.
                Logger.warn(this, e)
                onRetry(
                    RetryInfo(
                        sync,
                        e.message ?: "Internal_Error_Failed_To_Validate",
                        purchase,
                        listener
                    )
                )
            }
        }
    }

    fun cancelTask() {
        // Before startTask has run, task is null and this does nothing.
        task?.cancel()
    }

    private fun isSignatureValid(result: ReceiptVerifierResponse): Boolean {
        try {
            // The key is rebuilt from the embedded string on each check.
            val key: PublicKey = Security.generatePublicKey(SECURITY_KEY)

            // The server signs the purchase data plus its timestamp (and expiry for subscriptions)
            var signedData =
                purchase.token + purchase.sku + purchase.signature + result.timestamp

            // The expiry is added as a decimal string only when it is positive. With timestamp T
            // and expiry 1234, the signed text is token + sku + signature + T + "1234".
            if (result.subscriptionExpireTimestampSec > 0)
                signedData += result.subscriptionExpireTimestampSec.toString()

            return Security.verify(key, signedData, result.signature)

        } catch (e: Exception) {
            Logger.warn(this, e)
            // A failure to parse the key or verify the signature is also passed to the retry path.
            onRetry(
                RetryInfo(
                    sync,
                    e.message ?: "Exception_Reading_Signature", purchase, listener
                )
            )
            return false
        }
    }

    /**
     * As an inner class, each RetryInfo keeps a reference to the task that created it, along with
     * the shared SyncData the retry must reuse.
     */
    inner class RetryInfo(
        val sync: SyncData,
        val errorMessage: String,
        val purchase: GooglePurchase,
        val listener: ReceiptVerifier.ReceiptValidatorListener
    )
}
