/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the 16-byte digest as hex.
 */
package com.velratra.android.misc;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lower-case hex digits (names of cached avatar files).
 */
public class SimpleMD5 {
	private SimpleMD5() {
	}

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// Masking with 15 clears the sign of negative bytes; each byte gives two digits,
				// so 0x0a becomes "0a".
				hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
