/*
 * Retrofit POSTs the receipt body to the URL passed in, and the raw Response keeps the HTTP code
 * readable.
 */
package com.eldatec.libs.billing.google.verifier

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface ReceiptVerifierService {
    @POST
    suspend fun validateReceipt(@Url url: String, @Body receipt: ReceiptVerifierBody): Response<ReceiptVerifierResult>
}
