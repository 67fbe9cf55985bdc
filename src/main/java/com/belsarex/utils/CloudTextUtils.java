package com.belsarex.utils;

public final class CloudTextUtils {

	 /** 
	 * Upper cases the first character of a string.
	 * @param s input String
	 * @return String with first character uppercased
	 */
	public static String upperCaseFirst(String s) {
		// s must be non-null and non-empty, because substring(0, 1) throws on an empty string.
		return s.substring(0, 1).toUpperCase() + s.subSequence(1, s.length());
	}
}
