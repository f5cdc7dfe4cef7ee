/*
 * Unchecked error naming the config entry that was read without a default.
 */
package com.beltatia.platform.services.remoteconfig

class DefaultValueNotDefinedException(name: String) :
    RuntimeException("No default value defined for '$name'. Call defineDefaultValue first.")
