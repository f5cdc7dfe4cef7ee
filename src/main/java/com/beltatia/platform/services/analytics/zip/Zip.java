package com.beltatia.platform.services.analytics.zip;

/**
 * Compresses a byte array; implementations return null if compression fails.
 */
public interface Zip {
	/**
	 * Callers must handle null, as upload does by skipping the post.
	 */
	byte[] zip(byte[] bytes);
}
