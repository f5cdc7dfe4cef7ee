/*
 * Sends one receipt verification request and turns the HTTP response into a ReceiptVerifierResult
 * that tells the caller whether to accept, reject or try again. verify first checks that the
 * player and tenant headers are present. It then sends the body with the enabled services as a
 * query value and maps the status code to a result. getErrorMessage builds the message text from
 * the error body for the two non-success results.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierBody
import com.eldatec.libs.billing.google.verifier.VerifierResultCode
import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import java.net.HttpURLConnection
import org.json.JSONObject

class ReceiptVerifierServer(
    private val verifierService: ReceiptVerifierService = ServiceFactory.getReceiptVerifierService(),
) {
    /**
     * Missing headers and any thrown exception, including network failures, both end in
     * KEEP_TRYING. Only a response that is neither 403 nor 5xx, and is not a 200 with a body,
     * gives FAILURE.
     */
    internal suspend fun verify(serverAddress: String, enabledServices: List<String>, body: ReceiptVerifierBody): ReceiptVerifierResult {
        try {
            if (!PlatformNetworking.platformHeaders.containsKey("Wildlife-Platform-Player-Id") ||
                !PlatformNetworking.platformHeaders.containsKey("Wildlife-Platform-Tenant-Id")
            ) {
                Logger.warn(this, "Platform Headers were not found")
                return ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING)
            }

            // The enabled services go as one comma-joined value; for example, a list of "a" and
            // "b" becomes enabled_services=a,b.
            val response = verifierService.validateReceipt(
                url = serverAddress,
                requestBody = body,
                headers = PlatformNetworking.platformHeaders,
                queryList = mapOf("enabled_services" to enabledServices.joinToString(","))
            )
            val code = response.code()
            val verifyReceiptResponse = response.body()
            Logger.log(this, "Validation result: code=%d, response=%s", code, verifyReceiptResponse.toString())

            // A 200 with a null body is not SUCCESS. Since 200 is neither 403 nor 5xx, it falls to
            // FAILURE with errorCode 200. Likewise 404 gives FAILURE with errorCode 404, while 503
            // gives KEEP_TRYING.
            return if (code == HttpURLConnection.HTTP_OK && verifyReceiptResponse != null) {
                ReceiptVerifierResult(VerifierResultCode.SUCCESS, verifyReceiptResponse)
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN || code >= 500) {
                // Forbidden and server errors are retried later
                @Suppress("SpellCheckingInspection")
                val errorMessage =
                    getErrorMessage(response.errorBody()?.string())
                Logger.warn(this, errorMessage)
                ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING, errorMessage = errorMessage)
            } else {
                @Suppress("SpellCheckingInspection")
                val errorMessage =
                    getErrorMessage(response.errorBody()?.string())
                Logger.warn(this, errorMessage)
                ReceiptVerifierResult(
                    VerifierResultCode.FAILURE,
                    errorMessage = errorMessage,
                    errorCode = code
                )
            }
        } catch (exception: Exception) {
            Logger.warn(this, "Exception: %s", exception.message)
        }
        return ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING)
    }

    private fun getErrorMessage(errorBody: String?): String {
        // A null body, or one that is not JSON, yields ". " because optString returns an empty
        // string for missing fields; for example {"message":"bad"} yields "bad. ".
        return runCatching { JSONObject(errorBody ?: "{}") }.getOrElse { JSONObject() }.let {
            it.optString("message") + ". " + it.optString("description")
        }
    }
}
