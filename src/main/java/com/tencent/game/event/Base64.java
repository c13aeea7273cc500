/*
 * Encodes bytes to Base64 by passing them and the caller's flags to android.util.Base64;
 * encodeToString turns the encoded bytes into a US-ASCII string.
 */
package com.tencent.game.event;

import java.io.UnsupportedEncodingException;

public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		try {
			return new String(encode(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	public static byte[] encode(byte[] input, int flags) {
		return encodeInternal(input, 0, input.length, flags);
	}

	public static byte[] encodeInternal(byte[] input, int offset, int len, int flags) {
		return android.util.Base64.encode(input, offset, len, flags);
	}

	private Base64() {
	}
}
