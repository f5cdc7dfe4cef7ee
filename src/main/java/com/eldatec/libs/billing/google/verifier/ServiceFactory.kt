/*
 * Builds a single Retrofit instance with a Gson converter on first use. Each read of
 * receiptVerifierService then creates a new service proxy from that instance.
 */
package com.eldatec.libs.billing.google.verifier

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceFactory {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl("https://receipts-verifier.example")
            .build()
    }

    val receiptVerifierService: ReceiptVerifierService
        get() = retrofit.create(ReceiptVerifierService::class.java)
}
