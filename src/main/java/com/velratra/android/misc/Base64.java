/*
 * Encodes bytes as standard Base64 with '=' padding, three input bytes to four characters; the
 * String form encodes its UTF-8 bytes.
 */
package com.velratra.android.misc;

import java.nio.charset.Charset;

/**
 * Base64 of a string's UTF-8 bytes (HTTP Basic authentication).
 */
public class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	private Base64() {
	}

	public static String encode(String s) {
		return encode(s.getBytes(Charset.forName("UTF-8")));
	}

	public static String encode(byte[] data) {
		// Exact output length: 5 bytes give (5+2)/3*4 = 8 characters.
		StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Packs up to three bytes into 24 bits; a missing byte stays zero.
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				b |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				b |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
			// One leftover byte gives two characters and "==", two give three and "=".
			out.append(i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : '=');
			out.append(i + 2 < data.length ? ALPHABET[b & 63] : '=');
		}
		return out.toString();
	}
}
