/*
 * Looks up network details on the device: the MAC address for an IP from the kernel ARP table, and
 * the name of a Wi-Fi or peer-to-peer interface. The two methods share no state; the first is
 * static and the second needs an instance.
 */
package com.melsalix.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class MyNetUtils {
	/**
	 * Scans the ARP table line by line and splits on runs of spaces, so column 0 is the IP and
	 * column 3 the hardware address. Returns null for a null ip, an ip with no row, a malformed
	 * address or any read error.
	 */
	public static String getMacFromArpCache(String ip) {
		if (ip == null)
			return null;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));

			String line;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				if (splitted != null && splitted.length >= 4) {
					// Basic sanity check
					String device = splitted[0];
					if (ip.equals(device)) {
						String mac = splitted[3];
						// Each dot matches any character, so only the shape of six colon-separated
						// pairs is checked. The first row whose IP matches decides the result.
						if (mac.matches("..:..:..:..:..:..")) {
							return mac;
						} else {
							return null;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress()) {
						Log.i("IPAddress",
								intf.getDisplayName() + "(loopback) | "
										+ inetAddress.getHostAddress());
					} else {
						Log.i("IPAddress", intf.getDisplayName() + " | "
								+ inetAddress.getHostAddress());
					}

					// Returns the interface name rather than an address. It does so at the first
					// address seen on an interface whose name contains wlan or p2p; earlier
					// addresses are only logged, and if none match the result is an empty string.
					if (intf.getName().contains("wlan")){						
						return intf.getName();
					} else if (intf.getName().contains("p2p")) {
						return intf.getName();
					}
				}
			}
		} catch (Exception ex) {}
		
		return "";
	}
	
}
