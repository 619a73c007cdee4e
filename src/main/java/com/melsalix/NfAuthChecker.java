/*
 * Decides feature access from a key/value map received at login and mirrors that map into static
 * ITX fields. update stores the map for hasAuthority and copies its values through
 * setUserAuthority, so it must run before any check; until then hasAuthority answers false.
 * hasAuthority grants everything to admin groups and to certain models that send no login group.
 * Otherwise it reads a per-feature, per-group flag whose key makeKeyStr builds.
 */
package com.melsalix;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.util.Map;
import java.util.regex.Pattern;

public class NfAuthChecker implements AuthChecker {
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;
	public static final int MIC_AUTHORITY = 5;

	private Map<String, String> authmap;

	public void update(Map<String, String> map) {
		authmap = map;

		setUserAuthority(map);
	}

	/**
	 * Builds the map key as feature name plus group suffix, e.g. USER with PTZ_AUTHORITY gives
	 * "ptzusr"; any other group or code throws IllegalArgumentException, which hasAuthority turns
	 * into false.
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
		case MIC_AUTHORITY:
			feature = "mic";
			break;
		default:
			throw new IllegalArgumentException();
		}

		return feature + groupSuffix;
	}

	@Override
	public boolean hasAuthority(int auth_type) {
		if (authmap == null)
			return false;

		String keyName = null;

		boolean auth = false;

		// 로그인 그룹이 없는 특정 모델인 경우
		if (authmap.get("login_group") == null
				&& (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]*", ITX.infoModel)
						|| Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]*", ITX.infoModel) || Pattern.matches(".*SNF.*", ITX.infoModel)
						|| Pattern.matches(".*OTM.*", ITX.infoModel))) {
			// Pattern.matches needs the whole model string to match, so the model must end in ATM_
			// or ANF_ followed by at least three digits, or contain SNF or OTM anywhere.
			auth = true;

		}
		// Admin 계정인 경우
		else if ("ADMIN".equals(authmap.get("login_group")) || "2".equals(authmap.get("login_group"))) {
			auth = true;
		} else {
			try {
				// A null login group with a non-matching model reaches here, and the equals call
				// in makeKeyStr then throws; the throw is caught below, so the answer is false. A
				// missing key likewise makes get return null and throws before equals. Only the
				// exact value "1" grants access.
				keyName = makeKeyStr(authmap.get("login_group"), auth_type);

				auth = authmap.get(keyName).equals("1");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return auth;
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

	public static void setUserAuthority(Map<String, String> map) {
		if (map.get("login_usr") != null)
			ITX.loginUser = map.get("login_usr");

		if (map.get("login_group") != null) {
			ITX.loginGroup = map.get("login_group");
			Log.e("loginG", "loginGroup = " + ITX.loginGroup);
		}

		if (map.get("archusr") != null)
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		if (map.get("archman") != null)
			ITX.archMan = Validator.stringToInt(map.get("archman"));

		// When the device omits the PTZ or remote flags, defaults of 2 and 1 are stored; the other
		// absent flags keep whatever ITX held before.
		if (map.get("ptzusr") != null)
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr"));
		else
			ITX.ptzUsr = 2;
		if (map.get("ptzman") != null)
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman"));
		else
			ITX.ptzMan = 2;

		if (map.get("remoteusr") != null)
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));
		else
			ITX.remoteUsr = 1;
		if (map.get("remoteman") != null)
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));
		else
			ITX.remoteMan = 1;

		if (map.get("setupusr") != null)
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));
		if (map.get("setupman") != null)
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));

		if (map.get("searchusr") != null)
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));
		if (map.get("searchman") != null)
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));

		if (map.get("micusr") != null)
			ITX.micUsr = Validator.stringToInt(map.get("micusr"));
		if (map.get("micman") != null)
			ITX.micMan = Validator.stringToInt(map.get("micman"));
	}
}
