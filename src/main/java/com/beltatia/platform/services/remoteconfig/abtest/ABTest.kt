/*
 * Holds one A/B test entry, with setters that map an empty group or state back to "undef" or
 * "default". Equality and hashCode use the name alone, so entries that differ only in version,
 * group or state count as duplicates.
 */
package com.beltatia.platform.services.remoteconfig.abtest

class ABTest {

    var name: String = ""

    var version = 0

    var group: String = "undef"
        set(value) {
            field = if (value.isEmpty()) "undef" else value
        }

    var state: String = "default"
        set(value) {
            field = if (value.isEmpty()) "default" else value
        }

    var isSegxpExperiment = false

    fun isJoined(): Boolean {
        // Version 0 counts as joined; only a negative version does not.
        return version >= 0
    }

    fun isFinished(): Boolean {
        return "finished" == state
    }

    fun isTrackable(): Boolean {
        return "noanalytics" != state && !isFinished()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val test = other as ABTest
        return name == test.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "$name{$version/$group/$state}"
    }
}
