package com.beltatia.platform.core

/**
 * Headers that identify the game and its player to the platform servers; requests to those
 * servers send them as they are when the request is made.
 */
object PlatformNetworking {
    @JvmStatic
    var platformHeaders: Map<String, String> = emptyMap()
}
