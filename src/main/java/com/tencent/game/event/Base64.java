package com.tencent.game.event;

import java.io.UnsupportedEncodingException;

public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		try {
			String str = new String(encode(input, flags), "US-ASCII");
			return str;
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is a charset every Java runtime must support, so this branch cannot be
			// reached.
			throw new AssertionError(e);
		}
	}

	public static byte[] encode(byte[] input, int flags) {
		return encodeInternal(input, 0, input.length, flags);
	}

	public static byte[] encodeInternal(byte[] input, int offset, int len, int flags) {
		Encoder encoder = new Encoder(flags, null);
		// Output size is 4 bytes per full 3-byte group plus the tail. For example, len 10 gives
		// 12, then 4 more padded (16) or 2 unpadded (14).
		int i = (len / 3) * 4;
		if (encoder.padded) {
			if (len % 3 > 0)
				i += 4;
		} else
			switch (len % 3) {
			default:
				break;
			case 2:
				i += 3;
				break;
			case 1:
				i += 2;
			}
		// one line break (LF or CRLF) per 57 input bytes
		if ((encoder.breakLines) && (len > 0))
			i += (1 + (len - 1) / 57) * (encoder.useCrlf ? 2 : 1);
		encoder.output = new byte[i];
		encoder.process(input, offset, len, true);
		// process must fill exactly the precomputed size.
		assert (encoder.op == i);
		return encoder.output;
	}

	private Base64() {
	}
}
