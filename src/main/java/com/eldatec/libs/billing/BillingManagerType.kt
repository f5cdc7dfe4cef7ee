/*
 * Selects which billing backend the factory builds; NONE builds none.
 */
package com.eldatec.libs.billing

enum class BillingManagerType {
    GOOGLE,
    AMAZON,
    XIAOMI,
    NONE
}
