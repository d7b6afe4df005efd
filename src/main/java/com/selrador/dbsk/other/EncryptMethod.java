/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.selrador.dbsk.other;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncryptMethod {
	//32位小写MD5
	public static String get32MD5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The mask maps each signed byte to 0–255, so -1 prints as ff and 10 as 0a, always two
			// digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
