// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the answer to a user data
// request, which this tree never makes.
package com.amazon.device.iap.model;

/**
 * Empty, unlike the real class.
 */
public final class UserDataResponse {
}
