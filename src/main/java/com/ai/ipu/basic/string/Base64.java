/*
 * Decodes Base64 text with Android's default flags, which accept line breaks in the input.
 */
package com.ai.ipu.basic.string;

public class Base64 {
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
