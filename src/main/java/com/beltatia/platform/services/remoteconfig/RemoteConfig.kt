/*
 * Holds typed configuration values that start as app-defined defaults and are overwritten by a
 * fetched JSON object kept in shared preferences. A caller defines each default with
 * defineDefaultValue, which records the value's class and applies any stored JSON; getData then
 * returns the cached value. onStart calls forceUpdate when not in passive mode and either the app
 * version changed or the interval has elapsed. forceUpdate pulls text from the set source or from
 * an online source, and setData checks, stores and merges it on a worker thread. Listeners hear of
 * each stage on the main thread, and callbacks can veto a config or add URL parameters.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.beltatia.platform.DeviceInfo as DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager
import com.beltatia.platform.services.remoteconfig.abtest.SegXPExposedNotifier
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONObject

class RemoteConfig(
    private val context: Context,
    interval: Long,
    passiveMode: Boolean
) {
    /**
     * Rejects zero or negative intervals at construction; checkUpdatePossible compares elapsed
     * milliseconds against this value.
     */
    private val updateIntervalMillis: Long = interval.also {
        require(it > 0) {"Interval must be greater than 0"}
    }
    private  val passiveModeEnabled = passiveMode
    private var source: RemoteConfigSource? = null

    private var listeners: MutableList<UpdateListener> = mutableListOf()
    private var callbacks: MutableList<UpdateCallback> = mutableListOf()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set inside the synchronized forceUpdate but cleared from the source's error callback or from
     * setData's worker thread, so volatile makes the cleared value visible to the next forceUpdate
     * call.
     */
    @Volatile
    private var updateRunning = false

    /**
     * Stores the last fetched JSON text, the app version it was fetched under and the fetch time;
     * these survive restarts and seed defaults on the next launch.
     */
    private val sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    private val currentAppVersion = DeviceInfoRetriever.getAppVersionName(context)

    // Synchronized maps: a fetched config is applied on a worker thread while values are read or
    // defined on the main thread.
    private val dataCache: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Records the class of each non-null default. getData treats presence here as proof that a
     * default was defined, so a default defined as null is not recorded and getData throws for it.
     * readDataFromJson uses the class to deserialize custom types.
     */
    private val dataTypeCache : MutableMap<String, Class<*>> = Collections.synchronizedMap(mutableMapOf())

    internal var abTestManager: ABTestManager? = null
    var ABTestManager: ABTestManager?
        get() = abTestManager
        set(value) {
            abTestManager = value
        }

    private var debug: Boolean = false

    /**
     * Passive mode follows from the analytics argument: a null manager gives passive mode, and the
     * manager itself is not kept.
     */
    @Deprecated("")
    constructor(
        context: Context,
        interval: Long,
        analyticsProvider: IAnalyticsManager?
    ): this(context = context, interval = interval, passiveMode = analyticsProvider == null)
    {

    }


    companion object {
        /**
         * Throws IllegalStateException until a RemoteConfig has been constructed, for example
         * through init(context).build().
         */
        @JvmStatic
        fun getInstance(): RemoteConfig =
            instance ?: error("You must init the remote config manager module before calling this method. Start by calling RemoteConfig.init(context).")

        /**
         * Only returns a builder; the instance is replaced later, when build constructs the
         * object. A repeated call logs and carries on, and a null context throws
         * NullPointerException.
         */
        @JvmStatic
        fun init(context: Context?): RemoteConfigBuilder {
            if (instance != null) {
                Logger.log(null, "RemoteConfig.init is being called more than once.")
            }

            return RemoteConfigBuilder(context!!)
        }

        private var instance: RemoteConfig? = null

        private const val SHARED_PREFS_NAME = "com.eldatec.libs.remoteconfig"
        private const val SHARED_PREFS_ATTR_FILE = "rcd"
        private const val SHARED_PREFS_ATTR_LAST_UPDATE_TIME = "lut"
        private const val SHARED_PREFS_ATTR_LAST_APP_VERSION = "lav"

    }

    /**
     * Each construction replaces the static instance, so getInstance returns the most recently
     * constructed object.
     */
    init {
        instance = this
    }

    /**
     * True only for names defined with a non-null default, because dataTypeCache skips nulls.
     */
    fun hasDefaultValue(name: String): Boolean {
        return dataTypeCache.containsKey(name) && dataCache.containsKey(name)
    }

    /**
     * The default is cached first so that readDataFromJson can dispatch on its runtime type. If
     * stored JSON holds a readable value for the name, that value replaces the default at once.
     * Example: defining "limit" as 10 while the stored JSON holds "limit": 25 leaves 25 in the
     * cache.
     */
    fun <T> defineDefaultValue(name: String, defaultValue: T) {
        if (defaultValue != null) {
            dataTypeCache[name] = defaultValue::class.java
        }

        dataCache[name] = defaultValue

        if (getLastUpdateData() != null) {
            val data: Any? = readDataFromJson(name)

            if (data != null) {
                dataCache[name] = data
            }
        }
    }

    /**
     * Synchronized together with the flag, so two concurrent calls cannot both start a retrieval;
     * a second call made while one runs only logs. updateRunning stays true until setData's worker
     * or onError clears it.
     */
    @Synchronized
    fun forceUpdate() {
        if (updateRunning) {
            Logger.warn(this, "Cannot update: already running")
            return
        }

        updateRunning = true

        notifyUpdateStarted()

        // An explicitly set source takes precedence; otherwise a new online source is built from
        // the current callbacks' URL parameters and the debug flag.
        val dataSource =
            this.source ?: RemoteConfigOnlineSource(context, retrieveAdditionalUrlParams(), debug)
        dataSource.retrieve(object : RemoteConfigSource.Listener {
            // setData parses off this thread and resets updateRunning when it is done.
            override fun onSuccess(data: String) {
                setData(data)
            }

            override fun onError(e: Exception) {
                updateRunning = false
                notifyUpdateFailed()
            }
        })
    }

    /**
     * Throws DefaultValueNotDefinedException for names with no recorded type. The cast is
     * unchecked, so a wrong T only fails where the caller uses the result.
     */
    fun <T> getData(name: String): T {
        if (!dataTypeCache.containsKey(name)) {
            throw DefaultValueNotDefinedException(name)
        }

        @Suppress("unchecked_cast")
        return dataCache[name] as T
    }

    fun onStart() {
        updateIfNecessary()
    }

    fun onStop() {

    }

    /**
     * Example: with a 5-minute interval, a fetch 6 minutes ago allows an update, while one 2
     * minutes ago does not unless the app version differs from the one saved with it. With nothing
     * saved, the time reads 0, so the elapsed check passes.
     */
    private fun checkUpdatePossible(): Boolean {
        val lastUpdateTime = getLastUpdateTime()
        return currentAppVersion != this.getLastUpdateAppVersion() ||
            System.currentTimeMillis() - lastUpdateTime > this.updateIntervalMillis
    }

    private fun getLastUpdateAppVersion(): String? {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "")
    }

    private fun getLastUpdateData(): String? {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null)
    }

    fun getLastUpdateTime(): Long {
        return sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0)
    }

    /**
     * Converts the stored JSON entry for name to the type of the currently cached value, which the
     * default established. A key absent from the JSON, or a type that matches no branch, returns
     * the cached value unchanged. Custom types are deserialized with Gson into the recorded class
     * and merged into the existing object, which is then returned. A parse error, such as a string
     * where an Int is expected, is logged and the cached value is returned.
     */
    @Suppress("UNCHECKED_CAST")
    private fun readDataFromJson(name: String): Any? {
        try {
            val data = getLastUpdateData()
            if (data != null) {
                val json = JSONObject(data)
                var value = dataCache[name]

                // If json doesn't have this data, return default value.
                if (!json.has(name)) {
                    return value
                }

                if (value is RemoteConfigCustomDataType) {
                    val valueType = dataTypeCache.get(name)
                    val gson = Gson()
                    val newValue = gson.fromJson(json.getJSONObject(name).toString(), valueType)
                    value.mergeData(newValue)

                } else if (value is String) {
                    value = json.getString(name)
                } else if (value is Int) {
                    value = json.getInt(name)
                } else if (value is Long) {
                    value = json.getLong(name)
                } else if (value is Float) {
                    // JSONObject has no float getter, so the double is narrowed.
                    value = json.getDouble(name).toFloat()
                } else if (value is Double) {
                    value = json.getDouble(name)
                } else if (value is Boolean) {
                    value = json.getBoolean(name)
                } else if (value is IntArray) {
                    val array = json.getJSONArray(name)
                    // The new array is sized from the JSON array, so the stored length replaces
                    // the default's length.
                    value = IntArray(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getInt(i)
                    }
                } else if ((value as? Array<Int>) != null) {
                    val array = json.getJSONArray(name)
                    value = arrayOfNulls<Int>(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getInt(i)
                    }
                } else if ((value as? Array<String>) != null) {
                    val array = json.getJSONArray(name)
                    value = arrayOfNulls<String>(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getString(i)
                    }
                } else if (value is FloatArray) {
                    val array = json.getJSONArray(name)
                    value = FloatArray(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getDouble(i).toFloat()
                    }
                } else if (value is DoubleArray) {
                    val array = json.getJSONArray(name)
                    value = DoubleArray(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getDouble(i)
                    }
                } else if (value is LongArray) {
                    val array = json.getJSONArray(name)
                    value = LongArray(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getLong(i)
                    }
                } else if (value is BooleanArray) {
                    val array = json.getJSONArray(name)
                    value = BooleanArray(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getBoolean(i)
                    }
                } else if ((value as? Array<Boolean>) != null) {
                    val array = json.getJSONArray(name)
                    value = arrayOfNulls<Boolean>(array.length())

                    for (i in 0 until array.length()) {
                        value[i] = array.getBoolean(i)
                    }
                }

                return value
            }

        } catch (ex: Exception) {
            Logger.warn(this, ex)
        }

        return dataCache[name]
    }

    /**
     * Public, so data can be applied without a source. Parsing runs on a new thread, listeners
     * hear of finish or failure through the main handler, and updateRunning is cleared in finally
     * even when setData is called directly.
     */
    fun setData(data: String) {
        val thread = Thread({
            try {
                setDataInternal(data)
                notifyUpdateFinished()
            } catch (ex: Exception) {
                Logger.warn(this, ex)
                notifyUpdateFailed()
            } finally {
                updateRunning = false
            }
        }, "android_RemoteConfig.setData()")
        thread.start()
    }

    private fun setDataInternal(data: String) {
        val json = JSONObject(data)

        // A callback that returns false aborts the update before anything is saved; setData turns
        // the thrown exception into an update-failed notification.
        callbacks.forEach {
            if (!it.shouldAcceptConfig(json)) {
                throw RuntimeException("Remote config blocked by update callback: " + it::class.java.getName() )
            }
        }

        // An empty object returns before saving, so the stored JSON and last update time stay
        // unchanged and an update stays due, yet listeners still see it finish.
        val names = json.names()
        if (names == null) { // names() is null if there are no elements
            return
        }

        // Saved before the cache loop because readDataFromJson reads the stored text back rather
        // than the parsed object. apply writes to disk asynchronously, but the in-memory
        // preferences show the new value at once.
        sharedPrefs.edit()
            .putString(SHARED_PREFS_ATTR_FILE, data)
            .putString(SHARED_PREFS_ATTR_LAST_APP_VERSION, DeviceInfoRetriever.getAppVersionName(context))
            .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
            .apply()

        // Iterate through json data and update dataCache
        for (i in 0 until names.length()) {
            // Keys with no defined default are converted against a null cached value and come back
            // null, so they are not cached.
            val key = names.getString(i)
            val value = readDataFromJson(key)
            if (value != null) {
                dataCache[key] = value
            }
        }
    }

    /**
     * In passive mode, starting always ends in an update-unnecessary notification and never in a
     * fetch.
     */
    private fun updateIfNecessary() {
        if (!this.passiveModeEnabled && checkUpdatePossible()) {
            this.forceUpdate()
        } else {
            notifyUpdateUnnecessary()
        }
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified once per event.
     */
    fun registerListener(listener: UpdateListener?) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: UpdateListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
    }

    fun registerCallback(callback: UpdateCallback?) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun unregisterCallback(callback: UpdateCallback) {
        callbacks.remove(callback)
    }

    fun setSource(source: RemoteConfigSource?) {
        this.source = source
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    private fun notifyUpdateStarted() {
        // Posting moves listener calls to the main thread; iterating over a copy lets a listener
        // unregister itself during its callback without breaking the loop.
        mainHandler.post {
            val listenersCopy = LinkedList(listeners)

            for (listener in listenersCopy) {
                listener.onUpdateStarted()
            }
        }
    }

    private fun notifyUpdateFinished() {
        mainHandler.post {
            val listenersCopy = LinkedList(listeners)

            for (listener in listenersCopy) {
                listener.onUpdateFinished()
            }
        }
    }

    private fun notifyUpdateFailed() {
        mainHandler.post {
            val listenersCopy = LinkedList(listeners)

            for (listener in listenersCopy) {
                listener.onUpdateFailed()
            }
        }
    }

    private fun notifyUpdateUnnecessary() {
        mainHandler.post {
            val listenersCopy = LinkedList(listeners)
            for (listener in listenersCopy) {
                listener.onUpdateUnnecessary()
            }
        }
    }

    /**
     * Returns null rather than an empty map when no callbacks are registered. When two callbacks
     * supply the same key, the value from the later-registered callback wins.
     */
    fun retrieveAdditionalUrlParams(): Map<String, String>? {
        var retval: MutableMap<String, String>? = null
        if (callbacks.isNotEmpty()) {
            retval = HashMap()
            callbacks.forEach {
                val params = it.retrieveAdditionalParams()
                if (params != null) {
                    retval.putAll(params)
                }
            }
        }

        return retval
    }

    /**
     * Each call builds and starts its own notifier with a URL that depends on the debug flag.
     */
    fun trackSegXPExposedExperiments(segXPSlugs: List<String>, trackingValue: String) {
        val url = SegXPExposedNotifier.getSegXPURL(debug)
        val notifier = SegXPExposedNotifier(segXPSlugs, trackingValue, url)
        notifier.start()
    }

    fun getQueryBasicParameters(): String  {
        return RemoteConfigUrl.getQueryBasicParameters(context)
    }
}
