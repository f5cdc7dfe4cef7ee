// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the fulfilment an app reports.
package com.amazon.device.iap.model;

/**
 * Only FULFILLED; the real enum also has UNAVAILABLE.
 */
public enum FulfillmentResult {
    FULFILLED
}
