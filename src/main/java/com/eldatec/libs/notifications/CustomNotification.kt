package com.eldatec.libs.notifications

import java.io.Serializable

/**
 * A notification with its own layout content, described by its properties. A resource id given as
 * data comes back as a Double after the JSON round trip.
 */
class CustomNotification(val properties: List<Property>) : Serializable {

    class Property(val type: PropertyType, val data: Any?) : Serializable

    fun hasRequiredElements(): Boolean {
        // Checks only that there is at least one property, not what each holds.
        return properties.isNotEmpty()
    }
}

enum class PropertyType {
    IMAGE_VIEW_RESOURCE
}
