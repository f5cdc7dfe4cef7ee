/*
 * Gets a store URL, which may throw slho, and a store provider from a Context.
 */
package com.beltatia.platform.services.purchases.flexion

import android.content.Context

import com.solsalor.fdk.slho

interface IFlexionChannelRetriever {

    @Throws(slho::class)
    fun getStoreUrl(context: Context): String

    fun getStoreProvider(context: Context): String
}
