package com.eldatec.libs.billing.internal

/**
 * The information a store needs to consume a purchase: the id of the purchased product.
 */
class ConsumeOperation(val productId: String)
