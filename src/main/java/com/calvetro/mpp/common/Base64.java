/*
 * Wraps the platform Base64 encoder for byte-to-byte encoding; decoding is not offered.
 */
package com.calvetro.mpp.common;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding) on one line, with no line breaks.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
