package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceFactory {
    /**
     * Built once on first use; the requests name their full address, so the base address is only
     * a placeholder.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl("https://receipts-verifier.example")
            .build()
    }

    /**
     * Makes a new service proxy on each call. All proxies share the one lazily built Retrofit
     * instance.
     */
    fun getReceiptVerifierService(): ReceiptVerifierService =
        retrofit.create(ReceiptVerifierService::class.java)
}
