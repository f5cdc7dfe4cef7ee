package com.eldatec.libs.core

import android.util.Log

/**
 * The libraries' shared log: writes to [Log] while enabled. The tag is a string, a class, or the
 * object that logs (its class name is used); the message is formatted with the arguments, and a
 * trailing [Throwable] among them is logged with its stack trace.
 */
object Logger {

    /**
     * Off by default: nothing is logged until setEnabled(true).
     */
    private var enabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun log(tag: Any?, message: String?, vararg args: Any?) {
        // A trailing Throwable also fills a format slot if the message has one left for it.
        if (enabled) Log.d(tagOf(tag), format(message, args), args.lastOrNull() as? Throwable)
    }

    @JvmStatic
    fun warn(tag: Any?, message: String?, vararg args: Any?) {
        if (enabled) Log.w(tagOf(tag), format(message, args), args.lastOrNull() as? Throwable)
    }

    @JvmStatic
    fun warn(tag: Any?, throwable: Throwable?) {
        // A null throwable logs with a null message.
        if (enabled) Log.w(tagOf(tag), throwable?.message, throwable)
    }

    private fun tagOf(tag: Any?): String = when (tag) {
        is String -> tag
        is Class<*> -> tag.simpleName
        null -> "Logger"
        else -> tag.javaClass.simpleName
    }

    private fun format(message: String?, args: Array<out Any?>): String {
        // A null message logs as the text "null"; with no arguments the message is not formatted,
        // so a literal % needs no escaping.
        if (message == null || args.isEmpty()) return message.toString()
        return try {
            // A format string that does not match the arguments logs the raw message instead of
            // throwing.
            String.format(message, *args)
        } catch (e: java.util.IllegalFormatException) {
            message
        }
    }
}
