/*
 * Contract for asking whether the current login holds a feature authority, given as an integer
 * code.
 */
package com.melsalix;

public interface AuthChecker {
	public boolean hasAuthority(int authority);
}
