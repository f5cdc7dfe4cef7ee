/*
 * Turns purchase store callbacks into string messages for the Unity object named by targetClass,
 * through sendUnityEvent, which defaults to UnityPlayer.UnitySendMessage and can be swapped
 * through the constructor. Each callback logs and then sends exactly one message. The Unity method
 * name matches the callback name except for OnPaymentOk. Payloads come in three shapes:
 * pipe-joined SKUs, semicolon-joined fields, or Gson JSON for restores.
 */
package com.beltatia.platform_unity.services.purchases

import com.google.gson.Gson
import com.eldatec.libs.core.Logger
import com.unity3d.player.UnityPlayer
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchasesListener

class UnityPurchasesListener(private val sendUnityEvent : (target : String, method : String, message : String) -> Unit =
                    UnityPlayer::UnitySendMessage) : PurchasesListener {
    private val targetClass = "TFGBillingManagerBinding"

    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        Logger.log(this, "onProductsUpdateFinished")
        // An empty list sends an empty string; for example ["a", "b"] sends "a|b".
        sendUnityEvent(targetClass, "onProductsUpdateFinished", skusNotLoaded.joinToString(separator = "|"))
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onProductsUpdateFailed", errorReason)
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onPurchasesDisabled", errorReason)
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<Purchase>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=%b", success)
        // Only sku, orderId and subsExpirationDate survive into the restore message; purchaseJson
        // and signature are not sent here, unlike the single-purchase messages.
        val restoredPurchases = purchases.map { RestoredPurchase(
            productId = it.sku,
            orderId = it.orderId,
            subExpirationDate = it.subsExpirationDate
        ) }
        val restorePurchasesArgs = RestorePurchasesArgs(
            success,
            restoredPurchases
        )
        // A new Gson is built on each restore; the JSON field names come from the
        // RestorePurchasesArgs and RestoredPurchase properties.
        val gson = Gson()
        val data = gson.toJson(restorePurchasesArgs)
        sendUnityEvent(targetClass, "onPurchasesRestoreFinished", data)
    }

    override fun onPurchaseSuccess(purchase: Purchase) {
        Logger.log(this, "onPurchaseSuccess")
        sendUnityEvent(targetClass, "onPurchaseSuccess", getPurchaseString(purchase))
    }

    override fun onPaymentOk(purchase: Purchase) {
        Logger.log(this, "OnPaymentOk")
        // The method name is sent with a capital O, so the receiving Unity method has to match
        // that spelling exactly.
        sendUnityEvent(targetClass, "OnPaymentOk", getPurchaseString(purchase))
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError  " + result.type)
        // The message is the enum constant name, then ";", then the error message.
        sendUnityEvent(targetClass, "onPurchaseError", result.type.name
                + ";" + result.errorMessage
        )
    }

    /**
     * The field order sku, orderId, expiration, purchase JSON, signature is the message format,
     * with ";" between the fields. If any field is null, string concatenation writes it as the
     * text null.
     */
    private fun getPurchaseString(purchase: Purchase) : String {
        return ( purchase.sku
                + ";" + purchase.orderId
                + ";" + purchase.subsExpirationDate
                + ";" + purchase.purchaseJson
                + ";" + purchase.signature )
    }

}
