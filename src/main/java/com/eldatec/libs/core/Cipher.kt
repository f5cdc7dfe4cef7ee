package com.eldatec.libs.core

/**
 * Decodes nothing: [decrypt] hands back the text it is given, unchanged. The hidden strings that
 * callers pass in (such as the remote config credentials) stay as they are.
 */
object Cipher {

    /**
     * Lets Java callers write Cipher.decrypt without going through INSTANCE.
     */
    @JvmStatic
    fun decrypt(text: String): String {
        return text
    }
}
