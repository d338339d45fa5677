package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The form a password takes in a request body (the inputs encode text of 6 characters or more).
 */
public class Password {
	/** MD5 of the UTF-8 text as 32 lower-case hex characters; the same input gives the same text. */
	public static String encode(String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return MacUtil.toHex(md.digest(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
