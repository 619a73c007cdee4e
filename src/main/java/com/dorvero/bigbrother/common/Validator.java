package com.dorvero.bigbrother.common;

import org.apache.http.conn.util.InetAddressUtils;

public final class Validator {
	private Validator() {}

	// Integer.MIN_VALUE when the text is missing or not a number
	public static int stringToInt(String s) {
		if (s == null) return Integer.MIN_VALUE;
		try {
			// The text is trimmed first, so " 7 " gives 7. A real "-2147483648" cannot be told
			// apart from a failure.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	public static boolean isBlankOrNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	// A bare IPv6 literal (no brackets); checked without any name look-up
	public static boolean isIpv6(String s) {
		return s != null && InetAddressUtils.isIPv6Address(s.trim());
	}
}
