/*
 * Retrofit declaration of the receipt verification call. It posts to a full URL given on each
 * call, with a body, headers and query parameters chosen by the caller.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ReceiptVerifierService {
    /**
     * Returning Response means non-2xx replies do not throw, and the caller checks the status.
     */
    @POST
    suspend fun validateReceipt(
        @Url url: String,
        @Body requestBody: ReceiptVerifierBody,
        @HeaderMap headers: Map<String, String>,
        @QueryMap queryList: Map<String, String>
    ): Response<ReceiptVerifierResponse>
}
