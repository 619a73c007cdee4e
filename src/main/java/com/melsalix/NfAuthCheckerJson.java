/*
 * Uses the same group-and-feature key scheme as the map-based checker, but the flags are public
 * fields of a live status model set by update. hasAuthority looks the field up by reflection and
 * reads it without using the value.
 */
package com.melsalix;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.NfApiLiveStatusModel;

public class NfAuthCheckerJson implements AuthChecker {
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;

	private NfApiLiveStatusModel lsm;

	public void update(NfApiLiveStatusModel lsm) {
		this.lsm = lsm;
	}

	/**
	 * Key example: MANAGER with SETUP_AUTHORITY gives "setupman", the name of the field to read;
	 * this class defines no mic code.
	 */
	private String makeKeyStr(String login_group, int auth_type) {
		String groupSuffix, feature;

		if (login_group.equals("MANAGER")) {
			groupSuffix = "man";
		} else if (login_group.equals("USER")) {
			groupSuffix = "usr";
		} else {
			throw new IllegalArgumentException();
		}

		switch (auth_type) {
		case REMOTE_AUTHORITY:
			feature = "remote";
			break;
		case SEARCH_AUTHORITY:
			feature = "search";
			break;
		case PTZ_AUTHORITY:
			feature = "ptz";
			break;
		case SETUP_AUTHORITY:
			feature = "setup";
			break;
		case ARCHIVE_AUTHORITY:
			feature = "arch";
			break;
		default:
			throw new IllegalArgumentException();
		}

		return feature + groupSuffix;
	}

	@Override
	public boolean hasAuthority(int auth_type) {

		String keyName = null;

		// The field value is only looked up; the result is always false
		if (lsm.login_group != null && !lsm.login_group.equals("ADMIN") && !lsm.login_group.equals("2")) {
			// update must run first, because lsm is dereferenced outside this try. Only non-admin
			// groups reach the lookup, and a key with no matching public field raises
			// NoSuchFieldException, which the generic handler catches.
			try {
				keyName = makeKeyStr(lsm.login_group, auth_type);

				lsm.getClass().getField(keyName).getInt(lsm);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private static void initUserAuthority() {
		ITX.loginGroup = null;

		ITX.archMan = 0;
		ITX.archUsr = 0;

		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;

		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;

		ITX.setupMan = 0;
		ITX.setupUsr = 0;

		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}
}
