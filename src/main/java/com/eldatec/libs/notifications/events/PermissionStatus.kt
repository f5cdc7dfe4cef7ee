package com.eldatec.libs.notifications.events

/**
 * The status of one permission, by name.
 */
class PermissionStatus(val name: String, val status: Status) {
    /**
     * Events send status.name, so renaming a constant changes the reported value.
     */
    enum class Status {
        GRANTED,
        NOT_GRANTED
    }
}
