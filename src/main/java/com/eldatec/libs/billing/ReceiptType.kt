/*
 * Maps an integer to a receipt environment: 0 gives SANDBOX, and every other value gives
 * PRODUCTION.
 */
package com.eldatec.libs.billing

enum class ReceiptType {
    PRODUCTION,
    SANDBOX;

    companion object {

        fun mapType(type: Int): ReceiptType {
            return when (type) {
                0 -> SANDBOX
                else -> PRODUCTION
            }
        }
    }
}
