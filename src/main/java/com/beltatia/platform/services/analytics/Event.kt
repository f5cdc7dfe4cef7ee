package com.beltatia.platform.services.analytics

/**
 * An event queued while no session is open, kept as JSON in shared preferences.
 */
data class Event(val name: String, val params: Map<String, String>, val unique: Boolean)
