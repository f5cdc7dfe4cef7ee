/*
 * Sends named analytics events with string parameters to registered providers and queues them
 * while no session is open. Queued events are stored in SharedPreferences and replayed when a
 * session opens. The Builder creates the instance, which may include a Topaz provider, and stores
 * it in the companion. It then posts work to the main thread that registers a lifecycle tracker,
 * starts the session and sends a foreground event. Listeners hear about each posted event and
 * session change. Event modifiers rewrite parameters before providers see them, and header
 * modifiers build a shared header map.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

/**
 * Created only through Builder.finishInit; the Activity is used only to reach the application
 * context, so the manager does not hold the Activity itself.
 */
class AnalyticsManager private constructor(
    useTopaz: Boolean,
    singleActivity: Boolean,
    platform: SupportedPlatforms,
    override val isDebug: Boolean,
    activity: Activity,
    internal val topazAppId: String,
    accountId: String,
    isReinstall: Boolean,
    sessionCloseListener: OnSessionCloseListener,
    topazIdentification: TopazIdentification
) : IAnalyticsManager {
    /**
     * Holds only the Topaz provider when useTopaz is true and is otherwise empty, so sends and
     * screen tracking then reach no provider.
     */
    internal val analyticsProviders: MutableList<AnalyticsProvider> = ArrayList()
    /**
     * LinkedHashSet keeps insertion order, so modifiers edit parameters in the order they were
     * added, and adding the same instance twice has no effect.
     */
    internal val eventModifiers: MutableSet<AnalyticsEventModifier> = LinkedHashSet()
    internal val headerModifiers: MutableSet<AnalyticsHeaderModifier> = LinkedHashSet()
    /**
     * Told about every posted event, including events that are only queued, and about each session
     * start and end.
     */
    private val listeners: MutableSet<AnalyticsListener> = LinkedHashSet()
    private val applicationContext: Context = activity.applicationContext
    /**
     * Lazy, so the preferences file is opened on first use; it holds both the sent-once flags and
     * the pending-event queue.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    }
    /**
     * Guarded by the synchronized start and end methods; isSessionOpen reads it without a lock.
     */
    private var sessionStarted = false
    /**
     * Assigned only when useTopaz is true; without Topaz, triggerAllEventsUpload does nothing.
     */
    private lateinit var topazAnalytics: TopazAnalytics

    init {
        // Registered first, so header modifiers the Builder adds later run after these and can
        // overwrite the same keys in createHeader.
        addHeaderModifier(ANALYTICS_PLAYER_ID_IDENTIFIER_KEY, accountId)
        addHeaderModifier(ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY, accountId)

        if (useTopaz) {
            topazAnalytics = TopazAnalytics(
                    singleActivity,
                    platform,
                    isDebug,
                    topazAppId,
                    isReinstall,
                    sessionCloseListener,
                    topazIdentification
            )
            analyticsProviders.add(topazAnalytics)
        }
    }

    /**
     * Idempotent: a second call while already started returns early without notifying providers or
     * listeners again.
     */
    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=$sessionStarted")
        if (sessionStarted) {
            return
        }
        sessionStarted = true

        for (provider in analyticsProviders) {
            provider.startSession(context)
        }
        for (listener in listeners) {
            listener.onSessionStarted()
        }

        // Runs after sessionStarted is set, so replayed events go straight to providers instead of
        // being queued again.
        flushPendingEvents()
    }

    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=$sessionStarted")
        if (!sessionStarted) {
            return
        }

        // Cleared before providers are notified, so any event sent from now on is queued until the
        // next start.
        sessionStarted = false
        for (provider in analyticsProviders) {
            provider.endSession(context)
        }
        for (listener in listeners) {
            listener.onSessionEnded()
        }
    }

    override fun sendEvent(name: String) {
        sendEvent(name, emptyMap())
    }

    /**
     * Listeners are notified with the filtered parameters before the event is sent or queued. A
     * queued event is replayed through this method, so its listeners are notified again on flush.
     */
    override fun sendEvent(name: String, params: Map<String, String>) {
        val finalParams = filterInvalidParams(params, name)
        for (listener in listeners) {
            listener.onEventPosted(name, finalParams, false)
        }
        sendEventInternal(name, finalParams)
    }

    /**
     * Only the Topaz provider supports an immediate upload; checking isInitialized avoids reading
     * the lateinit field when Topaz is off.
     */
    override fun triggerAllEventsUpload() {
        if (::topazAnalytics.isInitialized) topazAnalytics.triggerAllEventsUpload()
    }

    /**
     * The sent flag is stored under the event name itself. It is set only when the event actually
     * reaches providers, so two calls while closed queue two copies. On flush, the first copy
     * sends and sets the flag, and the second finds the flag and returns false.
     */
    override fun sendEventOnce(name: String, params: Map<String, String>): Boolean {
        // Checks if event was already posted before
        if (sharedPrefs.getBoolean(name, false)) {
            return false
        }

        val finalParams = filterInvalidParams(params, name)
        for (listener in listeners) {
            listener.onEventPosted(name, finalParams, true)
        }

        if (isSessionOpen) {
            sendEventInternal(name, finalParams)
            // Sets event as sent
            sharedPrefs.edit().putBoolean(name, true).apply()
        } else {
            // The flag is not set here; the replay through flushPendingEvents calls this method
            // again and sets it then.
            addPendingEvent(name, finalParams, true)
        }
        return true
    }

    /**
     * Both public send paths end here; closed-session events are persisted rather than dropped.
     */
    private fun sendEventInternal(eventName: String, params: Map<String, String>) {
        if (!isSessionOpen) {
            addPendingEvent(eventName, params, false)
            return
        }

        // Outside debug, any exception from a modifier or provider is swallowed, and the remaining
        // providers for this event are skipped.
        try {
            val finalParams = callEventModifiers(eventName, params)
            for (provider in analyticsProviders) {
                provider.sendEvent(eventName, finalParams)
            }
            Logger.log(this, "Event %s - Params: %s", eventName, finalParams)
        } catch (e: Exception) {
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Returns a new map without entries whose key or value is empty. For example, {"a"="1",
     * "b"=""} becomes {"a"="1"}, with a warning logged for b.
     */
    private fun filterInvalidParams(
        params: Map<String, String>,
        eventName: String
    ): Map<String, String> {
        if (validateParams(params)) {
            return params
        }

        val validParams = HashMap<String, String>()
        for (key in params.keys) {
            val value = params[key]
            if (key.isEmpty() || value == null || value.isEmpty()) {
                Logger.warn(
                        params,
                        "Send event '$eventName' - Removing invalid attribute: '$key'='$value'"
                )
            } else {
                validParams[key] = value
            }
        }

        return validParams
    }

    private fun validateParams(params: Map<String, String>): Boolean {
        for (key in params.keys) {
            val value = params[key]
            if (key.isEmpty() || value == null || value.isEmpty()) {
                break
            }
        }

        return false
    }

    private fun callEventModifiers(
        eventName: String,
        params: Map<String, String> = emptyMap()
    ): Map<String, String> {
        // Modifiers edit a mutable copy, so the caller's map is never changed, and each modifier
        // sees the edits of the ones before it.
        return params.toMutableMap().apply {
            eventModifiers.forEach { it.editParameters(eventName, this) }
        }
    }

    /**
     * Unlike event sending, only IllegalStateException is caught here, and no session check is
     * made, so screens are tracked even while the session is closed.
     */
    override fun trackScreen(screenName: String) {
        try {
            for (provider in analyticsProviders) {
                provider.trackScreen(screenName)
            }
            Logger.log(this, "Track screen %s", screenName)
        } catch (e: IllegalStateException) {
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * The getter clears the stored queue when it is read, so each pending event is replayed once
     * per flush.
     */
    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")
        for (event in pendingEvents) {
            if (event.unique) {
                sendEventOnce(event.name, event.params)
            } else {
                sendEvent(event.name, event.params)
            }
        }
    }

    /**
     * Each read has a side effect: it removes the stored queue before parsing, so unreadable
     * entries are discarded rather than retried.
     */
    private val pendingEvents: List<Event>
        get() {
            val jsonEvents = sharedPrefs.getString(
                PREF_PENDING_EVENTS,
                null
            )
            sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply()
            if (jsonEvents != null && jsonEvents.isEmpty()) {
                return emptyList()
            }

            // A missing preference gives an empty array. Otherwise, the stored string is split on
            // the separator into one JSON object per event.
            val events = jsonEvents?.split(EVENT_SEPARATOR)?.toTypedArray() ?: arrayOf()
            return events.mapNotNull { eventJson ->
                try {
                    // Entries that fail to parse become null and are dropped by mapNotNull; in
                    // debug the exception propagates instead, and the queue has already been
                    // removed.
                    GsonProvider.gsonInstance.fromJson(eventJson, Event::class.java)
                } catch (e: Exception) {
                    // Avoids app crashing because the pending event couldn't be read properly
                    if (isDebug) {
                        throw e
                    }

                    null
                }
            }
        }

    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    override fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /**
     * A null key raises an exception that is caught at once: it is logged and rethrown only in
     * debug. Each call adds a new anonymous object, so repeated keys are not deduplicated, and the
     * last one added wins in createHeader.
     */
    override fun addHeaderModifier(key: String?, value: String) {
        try {
            if (key == null) {
                throw IllegalArgumentException("key cannot be null")
            }
            val newHeaderModifier = object : AnalyticsHeaderModifier {
                override fun editHeader(header: MutableMap<String, String>) {
                    header[key] = value
                }
            }
            headerModifiers.add(newHeaderModifier)
            Logger.log(this, "Add header modifier %s:%s", key, value)
        } catch (e: Exception) {
            Logger.warn(this, "Could not add header modifier %s:%s. Exception: %s", key, value, e)
            if (isDebug) {
                throw e
            }
        }
    }

    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    /**
     * Builds a new map on every call by running header modifiers in insertion order. Outside
     * debug, an exception from one modifier stops the rest and returns the partly filled map.
     */
    fun createHeader(): Map<String, String> {
        val header: MutableMap<String, String> = HashMap()
        if (headerModifiers.isEmpty()) {
            return header
        }

        try {
            headerModifiers.forEach { it.editHeader(header) }
        } catch (e: Exception) {
            if (isDebug) {
                throw e
            }
        }

        return header
    }

    override fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    private val isSessionOpen: Boolean
        get() = sessionStarted

    /**
     * Appends to a single preference string: JSON entries joined by the separator. Because the
     * write uses apply(), it is asynchronous but visible to later reads in this process. Synchronized
     * with startSession, so an append never overwrites another or lands while the queue is flushed.
     */
    @Synchronized
    private fun addPendingEvent(eventName: String, params: Map<String, String>, unique: Boolean) {
        // We send events only when session is open
        Logger.warn(
                this,
                "Event '%s' will be sent when a session is started - Params: %s",
                eventName,
                params
        )
        // The marker parameter is added to every queued event. The event is then replayed through
        // the public send methods, so the marker passes through filtering and event modifiers like
        // any other parameter.
        val event = Event(
                eventName,
                params + mapOf("event_sent_on_closed_session" to "true"),
                unique
        )
        var jsonEvent = GsonProvider.gsonInstance.toJson(event)
        val currentPendingEvents =
                sharedPrefs.getString(PREF_PENDING_EVENTS, null) ?: ""
        // Appends to the existing queue string. For example, "A" + separator + "B" becomes "A" +
        // separator + "B" + separator + "C" after a third event is added.
        if (!currentPendingEvents.isEmpty()) {
            jsonEvent = "$currentPendingEvents$EVENT_SEPARATOR$jsonEvent"
        }
        sharedPrefs.edit().putString(
                PREF_PENDING_EVENTS,
                jsonEvent
        ).apply()
    }

    /**
     * Collects options and modifiers, then creates the manager in finishInit. The Handler is bound
     * to the Activity's main looper when the Builder is constructed.
     */
    class Builder(private val activity: Activity) {
        private var isDebug = false
        private var isReinstall = false
        private var singleActivity = false
        private var useTopaz = false
        private val eventModifiers: MutableSet<AnalyticsEventModifier> = LinkedHashSet()
        private val headerModifiers: MutableSet<AnalyticsHeaderModifier> = LinkedHashSet()

        /**
         * Defaults to GOOGLE when withPlatform is never called.
         */
        private var platform = SupportedPlatforms.GOOGLE

        private val uiThreadHandler = Handler(activity.mainLooper)

        private var topazAppId = ""
        private var accountId = ""
        private var firstInstallId = ""
        private var firstInstallDateString = ""
        private var firstInstallVersionName = ""
        private var firstInstallVersionCode = ""
        private var currentInstallId = ""
        private var lastAccessDate = ""
        /**
         * Defaults to the listener produced by createDefaultSessionCloseListener unless
         * withSessionCloseListener replaces it.
         */
        private var sessionCloseListener: OnSessionCloseListener =
            OnSessionCloseListener.createDefaultSessionCloseListener()

        fun withTopaz(singleActivity: Boolean): Builder {
            useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        /**
         * Null or blank input is ignored, keeping the previous value, which starts as an empty
         * string.
         */
        fun withTopazAppId(topazAppId: String?): Builder {
            if (topazAppId.isNullOrBlank()) {
                return this
            }
            this.topazAppId = topazAppId
            return this
        }

        /**
         * Blank input is ignored, so the account id headers keep the empty default.
         */
        fun withAccountId(accountId: String): Builder {
            if (accountId.isBlank()) {
                return this
            }
            this.accountId = accountId
            return this
        }

        /**
         * Only the install date, install id and current install id reach TopazIdentification; the
         * version name and code are stored but not passed on.
         */
        fun withFirstInstallInfo(
            firstInstallId: String,
            firstInstallDate: String?,
            firstInstallVersionName: String,
            firstInstallVersionCode: String
        ): Builder {
            this.firstInstallId = firstInstallId
            this.firstInstallDateString = firstInstallDate ?: ""
            this.firstInstallVersionName = firstInstallVersionName
            this.firstInstallVersionCode = firstInstallVersionCode
            return this
        }

        fun withCurrentInstallInfo(currentInstallId: String): Builder {
            this.currentInstallId = currentInstallId
            return this
        }

        fun withReinstallFlag(isReinstall: Boolean): Builder {
            this.isReinstall = isReinstall
            return this
        }

        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        fun withSessionCloseListener(sessionCloseListener: OnSessionCloseListener): Builder {
            this.sessionCloseListener = sessionCloseListener
            return this
        }

        /**
         * Initializes LegacyTopazInfoRetriever before constructing the manager, so TopazAnalytics
         * is created after that call. Modifiers are added after construction, and the instance is
         * published to the companion before the session-starting work runs.
         */
        fun finishInit(): IAnalyticsManager {
            LegacyTopazInfoRetriever.init(activity.applicationContext)
            val identification = TopazIdentification(
                firstInstallDateString,
                firstInstallId,
                currentInstallId
            )

            val instance: AnalyticsManager =
                    AnalyticsManager(
                            useTopaz,
                            singleActivity,
                            platform,
                            isDebug,
                            activity,
                            topazAppId,
                            accountId,
                            isReinstall,
                            sessionCloseListener,
                            identification
                    )

            // Posted rather than run inline, so the session starts on the main thread after
            // finishInit returns; events sent before then are queued.
            trackActivityLifecycle(instance, activity)
            for (mod in eventModifiers) {
                instance.addEventModifier(mod)
            }
            for (mod in headerModifiers) {
                instance.addHeaderModifier(mod)
            }
            AnalyticsManager.instance = instance
            return instance
        }

        private fun trackActivityLifecycle(
            analyticsManager: AnalyticsManager,
            activity: Activity
        ) {
            // Replaces any tracker from an earlier finishInit, so only one set of lifecycle
            // callbacks stays registered.
            uiThreadHandler.post {
                val context = activity.applicationContext
                // The application context of an Activity is its Application, which allows this
                // cast.
                val app = context as Application
                tracker?.let {
                    app.unregisterActivityLifecycleCallbacks(it)
                }
                tracker = AnalyticsLifecycleTracker(analyticsManager, activity)
                app.registerActivityLifecycleCallbacks(tracker)
                analyticsManager.startSession(context)
                // Sent after startSession, so it goes straight to providers rather than into the
                // queue.
                analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground")
            }
        }
    }

    companion object {
        const val ANALYTICS_PLAYER_ID_IDENTIFIER_KEY = "TFGPlayerId"
        const val ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY = "WLSAccountId"
        const val SHARED_PREFERENCE_TAG = "Analytics"
        private const val PREF_PENDING_EVENTS = "pending_events"
        /**
         * Joins serialized events in one preference string; if an event's JSON ever contained this
         * text, splitting would break it into pieces that fail to parse.
         */
        private const val EVENT_SEPARATOR = "<#!E!#>"

        /**
         * Set by finishInit; each finishInit call replaces it, and init() alone does not set it.
         */
        @JvmField
        var instance: AnalyticsManager? = null
        /**
         * Shared across all Builders so a later finishInit can unregister the previous tracker.
         */
        private var tracker: AnalyticsLifecycleTracker? = null

        /**
         * Throws if finishInit has not yet stored an instance.
         */
        @JvmStatic
        fun getInstance(): AnalyticsManager {
            return instance ?: throw IllegalArgumentException("You must call init() first")
        }

        @JvmStatic
        fun init(activity: Activity): Builder {
            return Builder(activity)
        }
    }
}
