/*
 * Wraps a single IBilling backend and forwards purchase, subscription, consume and product or
 * purchase queries to it, while keeping a paying-user flag both in memory and in SharedPreferences
 * under the key "pu". Construction registers the object as the static instance, so getInstance
 * only works once a BillingManager has been built. The free-trial state comes from a
 * FreeTrialHandler reading the same preferences. Payload, custom player id and Mi Center login are
 * backend-specific features, chosen by checking the runtime type of the billing object.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.content.SharedPreferences
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import com.eldatec.libs.core.Logger

/**
 * Manager that allow the perform on behalf of the users of a library
 * all the billing operations (Buying, restore purchases, checking...)
 * in the desired store. Allow for multiple billing compatibilities.
 */
class BillingManager(private val sharedPrefs: SharedPreferences, private val billing: IBilling, payingUser: Boolean?,
                     private val listenersWrapper: ListenersWrapper, internal val type: BillingManagerType = BillingManagerType.NONE) {
    /**
     * In-memory copy of the flag that isPayingUser returns; the false default is always replaced
     * in init, either by the stored value or by the constructor argument.
     */
    private var payingUser: Boolean = false
    /**
     * Created only on the first isOnFreeTrial call, so building the manager does not construct a
     * FreeTrialHandler.
     */
    private val freeTrialHandler: FreeTrialHandler by lazy { FreeTrialHandler(sharedPrefs) }

    init {
        // A null argument loads the stored flag and does not write anything back. A non-null
        // argument goes through setPayingUser, so for example true updates the field and also
        // persists "pu" = true.
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false)
        } else {
            setPayingUser(payingUser)
        }
        // Each construction overwrites the shared instance, so the most recently built manager is
        // the one getInstance returns.
        instance = this
    }

    companion object {
        const val PREF_PAYING_USER = "pu"
        private var instance: BillingManager? = null

        /**
         * Static getter that allow the manager to be called from anywhere.
         */
        @JvmStatic
        fun getInstance(): BillingManager {
            // Throws until a BillingManager has been constructed at least once.
            return instance ?: throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
        }
    }

    fun addListener(listener: BillingListener?) {
        listenersWrapper.add(listener)
    }

    fun removeListener(listener: BillingListener?): Boolean {
        return listenersWrapper.remove(listener)
    }

    fun checkIfBillingIsAvailable() = billing.checkIfBillingIsAvailable()
    fun requestPurchase(productId: String, activity: Activity) = billing.requestPurchase(productId, activity)
    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) = billing.requestPurchase(productId, activity, gameLocation, customTrackingParams)
    fun consumeProduct(productId: String) = billing.consumeProduct(ConsumeOperation(productId))
    fun requestSubscription(productId: String, activity: Activity) = billing.requestSubscription(productId, activity)
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>? = null) = billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, idsToReplace)
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) = requestSubscription(productId, activity, gameLocation, customTrackingParams, null)
    fun resetSubscriptionExpirations() { Logger.log(this, "Calling reset subscription NOT NULL"); billing.resetSubscriptionExpirations() }
    fun updateProductsList() = billing.updateProductsList()
    fun updatePurchasesList() = billing.updatePurchasesList()
    fun getProductsList() = billing.getProductsList()
    fun getPurchases() = billing.getPurchases()
    fun getProduct(productId: String) = billing.getProduct(productId)
    /**
     * Does nothing for any backend other than XiaomiBilling.
     */
    fun logOnMiCenter() { if (billing is XiaomiBilling) billing.authenticateOnMiCenter() }
    /**
     * Exceptions from the backend's teardown are logged and swallowed, so callers never see them.
     */
    fun onDestroy() = try { billing.onDestroy() } catch (e: Exception) { Logger.log(this, e.message, e) }
    fun getPurchase(productId: String) = billing.getPurchase(productId)

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        // The type check both rejects non-Google backends and smart-casts billing so the
        // Google-only setter can be called.
        if (billing !is GoogleBilling) {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
        billing.setPayloadBuilder(builder)
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        if (billing !is GoogleBilling) {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
        billing.setCustomPlayerIdProvider(provider)
    }

    val isPayingUser: Boolean
        get() = payingUser

    /**
     * The field is set before the asynchronous apply() finishes, so isPayingUser reflects the
     * change immediately.
     */
    fun setPayingUser(payingUser: Boolean) {
        this.payingUser = payingUser
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply()
    }

    fun isOnFreeTrial(): Boolean = freeTrialHandler.isOnFreeTrial()
}
