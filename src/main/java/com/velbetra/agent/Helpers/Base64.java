package com.velbetra.agent.Helpers;

/**
 * Base64 with the standard alphabet: encodeBytes writes no line breaks, decode skips them.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
