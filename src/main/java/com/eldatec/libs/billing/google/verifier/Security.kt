package com.eldatec.libs.billing.google.verifier

import android.util.Base64

import com.eldatec.libs.core.Logger

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

internal object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     */
    fun generatePublicKey(encodedPublicKey: String?): PublicKey {
        // Base64 decoding throws IllegalArgumentException on malformed input; a null key also
        // fails here instead of returning a key.
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        // Expects an X.509 SubjectPublicKeyInfo encoding of an RSA key.
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey     public key associated with the developer account
     * @param signedData    signed data from server
     * @param signature     server signature
     * @return              true if the data and signature match
     */
    fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        return try {
            val signatureInstance = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureInstance.initVerify(publicKey)
            // Signed data is hashed as bytes in the platform default charset, which must match the
            // bytes the server signed.
            signatureInstance.update(signedData.toByteArray())
            val result = signatureInstance.verify(Base64.decode(signature, Base64.DEFAULT))
            if (!result) {
                Logger.warn(Security::class.java, "Signature verification failed.")
            }
            result
        } catch (e: Exception) {
            Logger.warn(Security::class.java, e.message, e)
            false
        }
    }
}
