/*
 * Exception with the fixed message "Product not found" for a product that cannot be found.
 */
package com.eldatec.libs.billing.google

class ProductNotAvailableException : Exception("Product not found")
