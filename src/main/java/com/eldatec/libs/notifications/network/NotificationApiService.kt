/*
 * One Retrofit Endpoints proxy is built in the constructor and reused for every call; each
 * registerToken call wraps its arguments plus the context's package name into TokenRegistration,
 * which Gson writes as the request body.
 */
package com.eldatec.libs.notifications.network

import android.content.Context
import com.eldatec.libs.core.Logger
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * [NotificationApi] over Retrofit: posts the token as JSON to [baseUrl]/register. A failed call,
 * including one that throws, counts as not registered.
 */
class NotificationApiService(baseUrl: String) : NotificationApi {

    /**
     * Gson turns these property names into the JSON keys, and with its default settings null
     * fields are left out of the body.
     */
    internal class TokenRegistration(
            val token: String?,
            val userId: String?,
            val optOuts: List<String>?,
            val appName: String?,
            val packageName: String)

    internal interface Endpoints {
        @POST("register")
        suspend fun register(@Body registration: TokenRegistration): Response<Unit>
    }

    /**
     * Retrofit rejects a base URL without a trailing slash, so one is added; a base ending in api
     * becomes api/ and register resolves under it.
     */
    private val endpoints: Endpoints = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Endpoints::class.java)

    override suspend fun registerToken(token: String?, userId: String?, optOuts: List<String>?, appName: String?, context: Context): Boolean {
        return try {
            // isSuccessful holds only for 2xx statuses, so a 4xx or 5xx reply returns false
            // without being logged.
            endpoints.register(TokenRegistration(token, userId, optOuts, appName, context.packageName)).isSuccessful
        } catch (e: Exception) {
            Logger.warn(this, "Token registration failed: %s", e)
            false
        }
    }
}
