/*
 * Drives push-token registration in two stages, first with Firebase and then with the TFG server,
 * each run as a WorkManager job that needs a network connection. requestRegistration checks the
 * shared state and fetches the Firebase token into it. It then enqueues whichever stage is still
 * pending. FcmWorker calls back into the static instance, so createInstance must have run before
 * any job executes. A successful Google stage enqueues the TFG stage itself, and each stage stamps
 * its completion time on the state and persists it.
 */
package com.eldatec.libs.notifications

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Handles registration of Firebase Cloud Messaging tokens on both FCM and TFG servers.
 */
class FcmController @JvmOverloads constructor(context: Context,
                             private val stateManager: NotificationStateRetriever,
                             private var notificationApiService: NotificationApi?,
                             private var notificationEventSender: NotificationEventSender? = null) {

    /**
     * The controller is held in the static instance, so only the application context is kept here.
     */
    private val context: Context = context.applicationContext
    // Delay in milliseconds before retrying TFG scheduling; doubled on each retry
    private var retryBackoff: Long = 1000

    /**
     * All work happens inside the getState callback. Each failed precondition logs and returns
     * without scheduling anything, and a state already marked registered also stops here.
     */
    fun requestRegistration() {
        stateManager.getState { state ->
            val config = state.config
            val googleApi = GoogleApiAvailability.getInstance()

            if (config == null) {
                Logger.warn(this, "Cannot activate push messages: Configuration not available")
                return@getState
            }

            if (googleApi.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable")
                return@getState
            }

            if (TextUtils.isEmpty(config.gcmProjectNumber)) {
                Logger.warn(this, "Cannot activate push messages: no project number specified")
                return@getState
            }

            if (TextUtils.isEmpty(state.userId)) {
                Logger.warn(this, "Cannot activate push messages: no user ID specified")
                return@getState
            }

            if (TextUtils.isEmpty(config.gcmAppName)) {
                Logger.warn(this, "Cannot activate push messages: no app name specified")
                return@getState
            }

            if (state.isRegistered) {
                Logger.warn(this, "No need to register")
                return@getState
            }

            FirebaseApp.initializeApp(context.applicationContext)

            // The listener runs when the token task completes, and a failed task leaves the state
            // untouched. Only one stage is enqueued: the Google stage if it is not yet done,
            // otherwise the TFG stage.
            FirebaseMessaging.getInstance()
                    .token
                    .addOnCompleteListener { tokenTask ->
                        if (!tokenTask.isSuccessful) return@addOnCompleteListener
                        // The token is stored on the state object before either stage is
                        // scheduled; a null result keeps whatever token the state already held.
                        tokenTask.result?.let { token -> state.gcmToken = token }
                        if (!state.isRegisteredOnGoogle) {
                            requestRegistrationOnGoogle()
                        } else if (!state.isRegisteredOnTfg) {
                            requestRegistrationOnTfg()
                        }
                    }
        }
    }
    /**
     * Only enqueues the job; FcmWorker calls registerOnGoogle once a network connection is
     * available.
     */
    private fun requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google")
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()

        val work = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder()
                        .putString(FcmWorker.TAG_WORK,
                                FcmWorker.TAG_REG_GOOGLE)
                        .build()).build()

        WorkManager.getInstance(context).enqueue(work)
    }

    private fun requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on TFG")
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()

        val work = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder()
                        .putString(FcmWorker.TAG_WORK,
                                FcmWorker.TAG_REG_TFG)
                        .build()).build()
        // If WorkManager throws IllegalStateException, the enqueue is tried again on a coroutine
        // after retryBackoff milliseconds, and the wait doubles each time: 1000, then 2000, then
        // 4000.
        try {
            WorkManager.getInstance(context).enqueue(work)
        } catch (e: IllegalStateException) {
            Logger.log(this, "Failed to schedule TFG registration", e)
            // Unconfined dispatch starts the coroutine on the current thread until delay suspends
            // it; the retry then continues on whichever thread resumed the delay.
            CoroutineScope(Dispatchers.Unconfined).launch {
                delay(retryBackoff)
                retryBackoff *= 2
                requestRegistrationOnTfg()
            }
        }
    }

    /**
     * Only records the time, persists the current state and chains the TFG step; it always reports
     * success, so the Google worker never retries.
     */
    fun registerOnGoogle(): Boolean {
        Logger.log(this, "Registering on Google")
        // The timestamp and save happen inside the getState callback, while the TFG stage is
        // scheduled right after that call, not from within it.
        stateManager.getState { state ->
            state.registeredOnGoogle = System.currentTimeMillis()
            NotificationStatePersistence.save(context, state)
        }
        Logger.log(this, "Successfully registered on GCM server")
        requestRegistrationOnTfg()
        return true
    }

    /**
     * Runs on the worker thread for FcmWorker, where false makes the worker retry. It returns
     * false when there is no config (including a null state), when no API service is set, or when
     * the API call reports failure.
     */
    fun registerOnTfg(): Boolean {
        Logger.log(this, "Registering on TFG")
        val state = stateManager.stateSync
        val config = state?.config
        if (config == null) {
            Logger.warn(this, "Configuration not available")
            return false
        }


        // runBlocking holds the worker thread until the block finishes; a missing API service
        // yields false without any network call.
        val result = runBlocking {
            val notificationApi = notificationApiService ?: return@runBlocking false
            val token = state.gcmToken
            val userId = state.userId
            val optOuts = state.optOuts
            val appName = config.gcmAppName
            notificationApi.registerToken(token, userId, optOuts, appName, context)
        }
        // The event reports the outcome for both success and failure, before any state change.
        notificationEventSender?.sendTokenEvent(result)
        if (result) {
            Logger.log(this, "Successfully registered on TFG server")
            // Only a successful call stamps the TFG time and persists the state.
            state.registeredOnTfg = System.currentTimeMillis()
            NotificationStatePersistence.save(context, state)
            return true
        } else {
            Logger.warn(this, "Couldn't register on TFG server")
        }
        return false
    }

    companion object {
        /**
         * Static handle FcmWorker uses to reach the controller; while it is null, both
         * registration stages return retry instead of running.
         */
        var instance: FcmController? = null

        fun createInstance(context: Context,
                           state: NotificationStateRetriever,
                           notificationApi: NotificationApi?,
                           notificationEventSender: NotificationEventSender?): FcmController {

            // Replaces any earlier instance, so the most recently created controller handles all
            // later worker jobs.
            val controller = FcmController(context, state, notificationApi, notificationEventSender)
            instance = controller
            return controller
        }
    }
}
