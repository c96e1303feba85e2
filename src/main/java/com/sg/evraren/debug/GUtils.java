/*
 * Reports whether a string is null or holds only whitespace, so "  " counts as empty.
 */
package com.sg.evraren.debug;

public final class GUtils {
	public static boolean isNone(String input) {
		return input == null || input.trim().length() == 0;
	}
}
