/*
 * Classifies products as one-time purchases or subscriptions.
 */
package com.eldatec.libs.billing

enum class ProductType {
    IN_APP,
    SUBSCRIPTION;

    companion object {
        /**
         * Only an exact, case-sensitive "subs" gives SUBSCRIPTION; any other string gives IN_APP.
         */
        fun mapType(type: String): ProductType {
            return when (type) {
                "subs" -> SUBSCRIPTION
                else -> IN_APP
            }
        }
    }
}
