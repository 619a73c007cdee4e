/*
 * Holds one private MODEL string, with no accessors or constructor.
 */
package com.melsalix.httpapi;

public class NfApiInfoJsModel {
	private String MODEL;
}
