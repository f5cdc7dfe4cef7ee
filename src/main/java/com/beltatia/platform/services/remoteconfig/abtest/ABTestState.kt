/*
 * Keeps the A/B tests of the last handled config between launches: handleFinalConfig takes the
 * config's test list, save writes the whole state as JSON with the shared Gson under one
 * preferences key, and load parses it back.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context

/**
 * The tests of the last config handled, kept in shared preferences as JSON.
 */
class ABTestState {

    var tests: List<ABTest> = emptyList()

    fun handleFinalConfig(config: ABTestConfig) {
        tests = config.tests
    }

    companion object {
        private const val SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestState"
        private const val SHARED_PREFS_ATTR_STATE = "state"

        @JvmStatic
        fun save(context: Context, state: ABTestState) {
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SHARED_PREFS_ATTR_STATE, ABTestManager.GSON.toJson(state))
                .apply()
        }

        @JvmStatic
        fun load(context: Context): ABTestState {
            val json = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SHARED_PREFS_ATTR_STATE, null)
            // With nothing saved yet, load gives a fresh state with an empty test list.
            return if (json == null) ABTestState() else ABTestManager.GSON.fromJson(json, ABTestState::class.java)
        }
    }
}
