/*
 * Builds AES ciphers whose 16-byte key comes from the device's Android ID, and caches one
 * encryptor and one decryptor for the process. getEncryptor and getDecryptor are synchronized lazy
 * getters. Each calls getCipher, which gets the key from getDeviceUniqueKey and sets the cipher to
 * its mode. A null result is not cached, so the next call tries again. A built cipher is returned
 * as the same instance to every later caller.
 */
package com.eldatec.libs.billing.utils

import android.content.Context
import android.provider.Settings
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {

    private var cipherDecrypt: Cipher? = null
    private var cipherEncrypt: Cipher? = null

    /**
     * Returns null if the algorithm or padding lookup fails, or if init rejects the key.
     */
    private fun getCipher(context: Context, forEncryption: Boolean): Cipher? {
        var secretKey : SecretKeySpec? = null
        var cipher: Cipher? = null
        try {
            secretKey = SecretKeySpec(getDeviceUniqueKey(context), "AES")
            cipher = Cipher.getInstance("AES")
        } catch (e: NoSuchAlgorithmException) { } catch (e: NoSuchPaddingException) { }

        if (cipher != null) {
            try {
                cipher.init(if (forEncryption) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, secretKey)
            } catch (e: InvalidKeyException) {
                return null
            }

        }
        return cipher
    }

    private fun getDeviceUniqueKey(context: Context): ByteArray? {
        var returnValue: ByteArray? = null

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val baseKey = if (androidId != null) androidId.lowercase(Locale.ENGLISH) else null
        // Ids of 14 characters or fewer, and one specific excluded id value, skip this block and
        // get the default key below.
        if (baseKey != null && baseKey.length > 14 && baseKey != "9774d56d682e549c") {
            try {
                returnValue = ByteArray(16)
                val baseKeyBytes = baseKey.toByteArray(Charsets.UTF_8)

                for (i in 0..15) {
                    if (i < baseKeyBytes.size) {
                        returnValue[i] = baseKeyBytes[i]
                    } else {
                        // Here the id has at least 15 UTF-8 bytes, so only index 15 can be padded
                        // and i is never 0. For a 15-character id, byte 15 becomes 127 / 15 = 8.
                        returnValue[i] = (127 / i).toByte()
                    }
                }
            } catch (e: UnsupportedEncodingException) { }

        }

        // Fallback key when the device id can't be used
        return returnValue ?: ByteArray(16)
    }

    @JvmStatic
    @Synchronized
    fun getEncryptor(context: Context): Cipher? {

        // The context is used only until a cipher is built; after that, later calls ignore it.
        if (cipherEncrypt == null) {
            cipherEncrypt = getCipher(context, true)
        }
        return cipherEncrypt
    }

    @JvmStatic
    @Synchronized
    fun getDecryptor(context: Context): Cipher? {
        if (cipherDecrypt == null) {
            cipherDecrypt = getCipher(context, false)
        }
        return cipherDecrypt
    }
}
