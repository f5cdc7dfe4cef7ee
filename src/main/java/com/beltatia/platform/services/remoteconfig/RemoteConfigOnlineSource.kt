/*
 * Each retrieve call starts a new thread. The whole response body goes to onSuccess, and any
 * exception thrown while fetching, including a non-200 status, goes to onError on that same
 * thread.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import com.eldatec.libs.core.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the config over HTTP, on its own thread, from the URL built by RemoteConfigUrl.
 */
class RemoteConfigOnlineSource(
    private val context: Context,
    private val additionalParams: Map<String, String>?,
    private val debug: Boolean
) : RemoteConfigSource {

    override fun retrieve(listener: RemoteConfigSource.Listener) {
        Thread({
            try {
                listener.onSuccess(fetch())
            } catch (ex: Exception) {
                Logger.warn(this, ex)
                listener.onError(ex)
            }
        }, "android_RemoteConfigOnlineSource").start()
    }

    private fun fetch(): String {
        val url = RemoteConfigUrl.get(context, additionalParams, debug)
        Logger.log(this, "Fetching remote config: %s", url)

        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The header must be set before responseCode, because reading the code sends the
            // request.
            connection.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(debug))
            val code = connection.responseCode
            // Only 200 is accepted. Any other status, even another 2xx, is thrown as IOException
            // and reaches onError.
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("Remote config request failed with HTTP $code")
            }
            // Reads the entire body as text and closes the reader afterwards.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after both success and failure, so each fetch releases its connection.
            connection.disconnect()
        }
    }
}
