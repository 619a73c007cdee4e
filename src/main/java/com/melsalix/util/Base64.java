package com.melsalix.util;

public class Base64 {

	// Standard alphabet; stops at a following fmtp parameter (";...")
	public static byte[] decode(String s) {
		// Without a ';' the whole string is decoded.
		int end = s.indexOf(';');
		return android.util.Base64.decode(end < 0 ? s : s.substring(0, end), android.util.Base64.DEFAULT);
	}
}
