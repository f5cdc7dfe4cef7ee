/*
 * Checks ReceiptVerifierServer.verify when the platform headers hold only a player id. It is
 * expected to send no request to the local receipt server and to return KEEP_TRYING, so the check
 * is tried again later.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierBody
import com.beltatia.platform.core.PlatformNetworking
import com.eldatec.libs.billing.google.verifier.VerifierResultCode
import kotlinx.coroutines.runBlocking
import localserver.ReceiptVerifierLocalServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptVerifierServerTest {

    @Test
    fun withoutThePlatformHeadersNothingIsSentAndTheCheckIsTriedAgainLater() = runBlocking {
        val server = ReceiptVerifierLocalServer()
        val body = ReceiptVerifierBody("", "inapp", "GPA.1", "{}", "app", "sig", "gems", "token", "USD", "",
            "device", null, "model", null, null)
        try {
            // Only the player id header is set, and the test expects that to be too little to send
            // anything.
            PlatformNetworking.platformHeaders = mapOf("Wildlife-Platform-Player-Id" to "player")
            val result = ReceiptVerifierServer().verify(server.url() + "/v4/receipts/google", listOf("svc"), body)
            assertEquals(VerifierResultCode.KEEP_TRYING, result.code)
            // The local server recorded no request paths.
            assertEquals(0, server.paths.size)
        } finally {
            server.stop()
        }
    }
}
