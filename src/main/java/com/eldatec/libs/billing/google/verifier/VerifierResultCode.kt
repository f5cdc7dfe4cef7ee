package com.eldatec.libs.billing.google.verifier

/**
 * Codes emitted by the receipt verifier server.
 */
internal enum class VerifierResultCode {
    SUCCESS,
    /**
     * The server could not decide yet; the client should retry rather than treat the receipt as
     * invalid.
     */
    KEEP_TRYING,
    FAILURE
}
