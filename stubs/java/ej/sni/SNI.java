/*
 * Stand-in for MicroEJ's SNI helpers, which no registry serves.
 */
package ej.sni;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for the data that the simulator passes to natives.
 */
public class SNI {

	private SNI() {
	}

	/**
	 * Converts a NUL-terminated string to a Java string.
	 *
	 * @param bytes
	 *              the characters, up to the first NUL
	 * @return the string
	 */
	public static String toJavaString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}
