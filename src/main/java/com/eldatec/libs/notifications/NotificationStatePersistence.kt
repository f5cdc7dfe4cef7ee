package com.eldatec.libs.notifications

import android.content.Context
import com.google.gson.Gson

/**
 * Stores the state as JSON in shared preferences. The loaded state is kept in memory for the
 * running application, so every reader shares one instance.
 */
object NotificationStatePersistence {
    private const val PREFS_NAME = "com.eldatec.libs.notifications"
    private const val KEY_STATE = "state"
    private val GSON = Gson()

    /**
     * The cache holds only for the application context that loaded or saved it. Another context
     * reloads from preferences.
     */
    private var state: NotificationState? = null
    private var owner: Context? = null

    @JvmStatic
    @Synchronized
    fun load(context: Context): NotificationState {
        val app = context.applicationContext
        // Returns the shared instance, so readers that change it see one another's changes before
        // any save.
        state?.let { if (owner === app) return it }
        val json = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_STATE, null)
        // A missing key gives a fresh default state.
        val loaded = json?.let { GSON.fromJson(it, NotificationState::class.java) } ?: NotificationState()
        state = loaded
        owner = app
        return loaded
    }

    @JvmStatic
    @Synchronized
    fun save(context: Context, state: NotificationState) {
        val app = context.applicationContext
        this.state = state
        owner = app
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATE, GSON.toJson(state)).apply()
    }
}
