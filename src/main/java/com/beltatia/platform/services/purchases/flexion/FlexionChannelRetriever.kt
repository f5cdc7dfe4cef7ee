/*
 * Reads the store page URI and the channel name of the current FLX channel for a given context.
 */
package com.beltatia.platform.services.purchases.flexion

import android.content.Context

import com.solsalor.fdk.FLX
import com.solsalor.fdk.slho

class FlexionChannelRetriever : IFlexionChannelRetriever {

    @Throws(slho::class)
    override fun getStoreUrl(context: Context): String {
        return FLX.getCurrentChannelInfo(context).storePageUri.toString()
    }

    override fun getStoreProvider(context: Context): String {
        return FLX.getCurrentChannelInfo(context).channelName
    }
}
