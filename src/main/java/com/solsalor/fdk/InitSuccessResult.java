/*
 * Holds no data; it signals that application init ran and channel info can be read.
 */
package com.solsalor.fdk;

public class InitSuccessResult {
}
