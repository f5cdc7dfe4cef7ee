/*
 * Compresses a byte array into gzip format entirely in memory. It returns the compressed bytes, or
 * null if writing fails. The stream is closed in every case.
 */
package com.beltatia.platform.services.analytics.zip;

import android.os.Build;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.topaz.DataPointHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class GZip implements Zip {
	@Override
	public byte[] zip(byte[] bytes) {
		byte[] returnBytes = null;
		GZIPOutputStream compressedStream = null;
		try {
			// The buffer starts at the input's length, a size that usually holds the compressed
			// output without growing.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bytes.length);
			compressedStream = new GZIPOutputStream(byteStream);

			compressedStream.write(bytes);
			// finish writes the gzip trailer; without it, toByteArray would return an incomplete
			// stream.
			compressedStream.finish();
			if (DataPointHelper.getApiLevel() < Build.VERSION_CODES.KITKAT) {
				// Below KitKat the stream is flushed explicitly after finishing
				compressedStream.flush();
			}
			// At this point, the bytes to return are in the byte stream
			returnBytes = byteStream.toByteArray();
		} catch (UnsupportedEncodingException e) {
			Logger.warn(GZip.class, "GZIP failed: UnsupportedEncodingException when compressing", e);
		} catch (IOException e) {
			Logger.warn(GZip.class, "GZIP failed: IOException when compressing", e);
		} finally {
			// The stream is closed here even after a failure, and a failed close only logs.
			if(compressedStream != null) {
				try {
					compressedStream.close();
				} catch (IOException e) {
					Logger.warn(GZip.class, "GZIP failed: IOException when closing compression stream", e);
				}
			}
		}
		return returnBytes;
	}
}
