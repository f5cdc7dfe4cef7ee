/*
 * Lets several billing listeners share one BillingListener slot: each callback relays its
 * arguments unchanged to every listener the set holds, one after another on the calling thread.
 */
package com.eldatec.libs.billing

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A [BillingListener] that forwards every callback to the listeners added to it, in the order they
 * were added. Null listeners are ignored.
 */
class ListenersWrapper : BillingListener {

    /**
     * Each listener is held once, so adding it twice still gives one call per event; loops run
     * over a snapshot, so changes made during a callback take effect from the next event.
     */
    private val listeners = CopyOnWriteArraySet<BillingListener>()

    fun add(listener: BillingListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * True only if the listener was held.
     */
    fun remove(listener: BillingListener?): Boolean = listeners.remove(listener)

    /**
     * An exception thrown by a listener ends the loop, so the listeners after it miss that event.
     */
    override fun onBillingStarted(success: Boolean) = listeners.forEach { it.onBillingStarted(success) }

    override fun onProductsUpdateFinished(success: Boolean) =
        listeners.forEach { it.onProductsUpdateFinished(success) }

    override fun onPurchasesUpdateFinished(success: Boolean) =
        listeners.forEach { it.onPurchasesUpdateFinished(success) }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) =
        listeners.forEach { it.onPurchaseFinished(purchaseInfo, result) }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) =
        listeners.forEach { it.onConsumeFinished(consumeInfo, success) }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) =
        listeners.forEach { it.onSubscriptionExpirationUpdated(purchaseInfo) }

    override fun onRefundProduct(productId: String) = listeners.forEach { it.onRefundProduct(productId) }

    override fun onCancelProduct(productId: String) = listeners.forEach { it.onCancelProduct(productId) }

    override fun onException(e: Exception) = listeners.forEach { it.onException(e) }
}
