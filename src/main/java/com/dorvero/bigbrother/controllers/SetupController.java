/*
 * Reads setup sections from the device by appending a "section.item" name to the "get_setup." api
 * prefix. The result comes back as the map returned by getResponse. Every method is a read request
 * with no extra query parameters and differs only in the item name.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SetupController extends BaseController {
	/**
	 * The prefix already ends with a dot, so each method's suffix starts directly with its section
	 * name.
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.";
	
	
	/**
	 * This builds a path such as "/cgi-bin/webra_fcgi.fcgi?api=get_setup.camera.camera". The other
	 * getters follow the same pattern.
	 */
	public Map<String, String> getCameraSetup(String ip, int port, String username, String password) {
		String path = defaultPath + "camera.camera";
		return getResponse(ip, port, path, username, password);
	}
	
	public Map<String, String> getSystemSetup(String ip, int port, String username, String password) {
		String path = defaultPath + "system.manage";
		return getResponse(ip, port, path, username, password);
	}
	
	public Map<String, String> getDateTimeSetup(String ip, int port, String username, String password) {
		String path = defaultPath + "system.datetime";
		return getResponse(ip, port, path, username, password);
	}
	
	public Map<String, String> getNetworkSetup(String ip, int port, String username, String password) {
		String path = defaultPath + "network.ipsetup";
		return getResponse(ip, port, path, username, password);
	}
	
	public Map<String, String> getAlarmInputSetup(String ip, int port, String username, String password) {
		String path = defaultPath + "event.alarm_input";
		return getResponse(ip, port, path, username, password);
	}
	
	public Map<String, String> getUserAuthoritySetup(String ip, int port, String username, String password) {
		String path = defaultPath + "usr.usrauthority";
		return getResponse(ip, port, path, username, password);
	}
	
	
}
