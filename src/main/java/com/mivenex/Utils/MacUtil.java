package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing.
 */
public class MacUtil {
	/**
	 * HMAC-SHA1 of data (UTF-8) under key (UTF-8), as 40 lower-case hex characters; "" on any
	 * error. An empty key is used as one zero byte: HMAC pads keys with zeros, so the MAC is the
	 * same, and SecretKeySpec refuses an empty key.
	 */
	public static String hmac_sha1(String key, String data) {
		try {
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			if (k.length == 0) k = new byte[1];
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(k, "HmacSHA1"));
			return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}
}
