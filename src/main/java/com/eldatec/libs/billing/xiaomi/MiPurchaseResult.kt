/*
 * Wraps a raw Mi payment code; toString returns Success only for 0.
 */
package com.eldatec.libs.billing.xiaomi

class MiPurchaseResult(val response: Int) {
    override fun toString(): String {
        return if (response == 0) "Success" else "Failed"
    }
}
