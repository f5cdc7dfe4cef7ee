/*
 * Callback that receives a raw billing result code and the purchases a query returned.
 */
package com.eldatec.libs.billing.google

internal interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: MutableList<PurchaseCompat>)
}
