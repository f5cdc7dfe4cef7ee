/*
 * Runs one receipt check against a verification server on an IO coroutine and reports the outcome
 * to a listener. startTask sends the body and drops the reply if the shared SyncData is already
 * finished. On success it copies the server fields into the purchase only after the signature
 * checks out. Retry cases and errors hand the same sync, purchase and listener to onRetry so
 * another attempt can be started.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.ReceiptType
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier.ReceiptValidatorListener
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.security.PublicKey

internal class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val serverAddress: String,
    private val body: ReceiptVerifierBody,
    private val purchase: PurchaseCompat,
    private val sync: SyncData,
    private val listener: ReceiptValidatorListener,
    private val onRetry: (RetryInfo) -> Unit
) {

    /**
     * Carries what onRetry needs for another attempt, including the same SyncData and its finished
     * flag.
     */
    inner class RetryInfo(
        val sync: SyncData,
        val purchase: PurchaseCompat,
        val listener: ReceiptValidatorListener
    )

    companion object {
        private const val SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBm" +
                    "k65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x" +
                    "7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf" +
                    "80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAIno" +
                    "IF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O" +
                    "5RLQIDAQAB"
    }

    /**
     * Stays null until startTask runs, so calling cancelTask before that does nothing.
     */
    private var task: Job? = null

    fun startTask() {
        task = CoroutineScope(Dispatchers.IO).launch {
            try {
                var result: ReceiptVerifierResult = server.verify(serverAddress, body)
                // A reply that arrives after sync was marked finished is dropped without touching
                // the purchase or the listener.
                if (sync.finished) return@launch

                when (result.code) {
                    VerifierResultCode.SUCCESS -> {
                        // Set before the signature check, so any later reply for this sync is
                        // ignored whether the signature passes or not.
                        sync.finished = true
                        if (verifySignature(result)) {
                            if (purchase.isSubscription && result.subscriptionExpireTimestampSec > 0) {
                                // The server sends seconds and the purchase stores milliseconds,
                                // so 1_700_000_000 becomes 1_700_000_000_000; zero or a negative
                                // value keeps the existing expiry.
                                purchase.subscriptionExpireTime = result.subscriptionExpireTimestampSec * 1_000L
                            }
                            purchase.isFreeTrial = result.isFreeTrial
                            purchase.account = result.account
                            purchase.isUpgraded = result.isUpgraded
                            purchase.cancellationDateTime = result.cancellationDateTime
                            purchase.receiptType = ReceiptType.mapType(result.receiptType)
                            listener.onValidReceipt(purchase)
                        } else {
                            listener.onInvalidReceipt(purchase)
                        }
                    }
                    VerifierResultCode.KEEP_TRYING -> {
                        onRetry(RetryInfo(sync, purchase, listener))
                    }
                    VerifierResultCode.FAILURE -> {
                        sync.finished = true
                        listener.onInvalidReceipt(purchase)
                    }
                }
            } catch (throwable: Exception) {
                // Any exception from the server call or the listener is logged and handled as a
                // retry, not as a failure.
                Logger.warn(this, throwable)
                onRetry(RetryInfo(sync, purchase, listener))
            }
        }
    }

    fun cancelTask() {
        task?.cancel()
    }

    private fun verifySignature(result: ReceiptVerifierResult): Boolean {
        return try {
            val key: PublicKey = Security.generatePublicKey(SECURITY_KEY)
            // The signed text is token, product id, purchase signature and server timestamp joined
            // with no separators; the expiry seconds are appended only when positive.
            var message: String = purchase.token + purchase.productId + purchase.signature + result.timestamp

            if (result.subscriptionExpireTimestampSec > 0) {
                message += result.subscriptionExpireTimestampSec
            }

            Security.verify(key, message, result.signature)
        } catch (cause: Exception) {
            Logger.warn(this, cause)
            // If building the key or checking the signature throws, a retry is requested and the
            // signature counts as not valid.
            onRetry(RetryInfo(sync, purchase, listener))
            false
        }
    }

}
