/*
 * Pairs a product id with the source string a request came from.
 */
package com.eldatec.libs.billing

class RequestInfo(val productId: String, val source: String)
