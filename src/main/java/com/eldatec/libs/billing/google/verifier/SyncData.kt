/*
 * Mutable retry state holding the failure count, a finished flag and the retry delay, which starts
 * at 2 seconds.
 */
package com.eldatec.libs.billing.google.verifier

class SyncData {
    var failCount : Int = 0
    var finished : Boolean = false
    var secondsToRetry : Int = 2
}
