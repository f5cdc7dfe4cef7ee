/*
 * Collects the details of one restore flow and flattens them into a string map for analytics.
 * Until setData runs, toMap returns only the flow id. After that it returns every field, with
 * numbers, booleans and the receipt type turned into their string form. Each instance gets a
 * random UUID as its flow id unless one is passed in.
 */
package com.beltatia.platform.services.purchases.analytics

import com.eldatec.libs.billing.ReceiptType

import java.util.UUID

class RestoreFlowAnalyticsData(
    private val purchasesFlowId: String = UUID.randomUUID().toString(),
    private val purchaseLocation: String = "",
) {

    /**
     * sku also marks whether setData has run, because toMap checks only this field to choose
     * between the short map and the full map.
     */
    private var sku: String? = null
    private var localCurrency: String? = null
    private var transactionId: String? = null
    private var transactionDate: String? = null
    private var receiptType: String? = null
    private var isAlreadyOwned: String? = null
    private var eventsFlowRetryCount: String? = null

    /**
     * A fresh instance yields one entry (purchasesFlowId), while after setData it yields nine;
     * purchaseLocation appears only in the full map.
     */
    fun toMap(): Map<String, String> {
        return if (sku == null) {
            mapOf(
                "purchasesFlowId" to purchasesFlowId,
            )
        } else {
            mapOf(
                "purchasesFlowId" to purchasesFlowId,
                "sku" to sku!!,
                "localCurrency" to localCurrency!!,
                "transactionId" to transactionId!!,
                "transactionDate" to transactionDate!!,
                "receiptType" to receiptType!!,
                "eventsFlowRetryCount" to eventsFlowRetryCount!!,
                "isAlreadyOwned" to isAlreadyOwned!!,
                "purchaseLocation" to purchaseLocation,
            )
        }
    }

    /**
     * Values are stored already converted to strings so toMap can pass them straight through, e.g.
     * eventsFlowRetryCount 2 becomes "2", isAlreadyOwned true becomes "true", and receiptType uses
     * its toString.
     */
    fun setData(
        sku: String,
        localCurrency: String,
        transactionId: String,
        transactionDate: Long,
        receiptType: ReceiptType,
        eventsFlowRetryCount: Int,
        isAlreadyOwned: Boolean
    ) {
        this.sku = sku
        this.localCurrency = localCurrency
        this.transactionId = transactionId
        this.transactionDate = transactionDate.toString()
        this.eventsFlowRetryCount = eventsFlowRetryCount.toString()
        this.receiptType = receiptType.toString()
        this.isAlreadyOwned = isAlreadyOwned.toString()
    }
}
