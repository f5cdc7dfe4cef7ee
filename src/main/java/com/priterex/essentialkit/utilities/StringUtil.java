/*
 * Null and the zero-length string count alike; whitespace-only strings are not empty.
 */
package com.priterex.essentialkit.utilities;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
