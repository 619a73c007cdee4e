/*
 * Holds the viewer's process-wide state as static fields (app settings, login and permission
 * values, device details, viewing and legacy RTSP session values) that every screen reads and
 * writes without locking. It also encrypts stored credentials with SEED and returns the snapshot
 * folder. GseedEncrypte pads the input to 16-byte blocks and encrypts each block with a round key
 * derived once from the app-wide key. DecryptBynaryToString reverses that from the Arrays.toString
 * text of the output and strips the zero padding.
 */
package com.dorvero.bigbrother.common;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import android.os.Environment;

import com.melsalix.nviewer.activities.util.ServerInfo;
import com.melsalix.util.SEED_KISA;
import com.melsalix.utils.ITX_SEED;
import com.melsalix.utils.MyTimeZoneManager;

// Shared state of the viewer (session, device info, login state) and the credential cipher.
public final class ITX {
	private ITX() {}

	public static final String DEFAULT_SSL = "http";

	// DVR time-zone index 0..44, in the order of NfApiTimezoneRequest's table
	public static final String[] GMT_TIME = {
		"GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:00", "GMT-08:00", "GMT-07:00", "GMT-06:00", "GMT-05:00",
		"GMT-04:00", "GMT-03:30", "GMT-03:00", "GMT-02:00", "GMT-01:00", "GMT+00:00", "GMT+01:00", "GMT+02:00",
		"GMT+02:00", "GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+04:30", "GMT+05:00", "GMT+05:30", "GMT+05:45",
		"GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+09:00", "GMT+09:00", "GMT+09:30", "GMT+09:30",
		"GMT+10:00", "GMT+11:00", "GMT+12:00", "GMT+08:00", "GMT+02:00", "GMT+02:00", "GMT+02:00", "GMT+03:00",
		"GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+10:00", "GMT-07:00" };

	/**
	 * One slot per channel, indexes 0..63. Every slot is filled with "" when the class loads, so
	 * no entry is null.
	 */
	public static final String[] CAMERA_MODEL = new String[64];
	/**
	 * Also indexed by channel 0..63; each entry starts at 0 until it is set.
	 */
	public static final int[] fisheye_mount = new int[64];
	public static final ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
	static { Arrays.fill(CAMERA_MODEL, ""); }

	// App
	public static String PACKAGE_NAME;
	/**
	 * Read once, when the class is loaded.
	 */
	public static int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	public static String regId = "";
	public static boolean modeSequrinet;
	public static boolean pushSSL;

	// Login / permissions
	public static String userName;
	public static String userPass;
	public static String loginGroup;
	public static String loginUser;
	public static int archMan, archUsr, eventMan, eventUsr, micMan, micUsr, ptzMan, ptzUsr;
	public static int remoteMan, remoteUsr, searchMan, searchUsr, setupMan, setupUsr;
	public static int eNT_Network_Connection;

	// Device information
	public static String infoModel = "";
	public static String modelName = "";
	public static int modelType;
	public static String infoVendor;
	public static String infoLanguage;
	public static String infoCamType;
	public static String infoAlarmSensor;
	public static String infoActAlarmOutDVR;
	public static String swver;
	public static String macaddr;
	public static int infoDVRChannel;
	public static int infoDVRReady, infoDVRStatus, infoDisconnectReson, infoExistDisk;
	public static int infoCamTitleOn, infoEventIconOn, infoRTSPPort;
	public static int infoAlarmAoutCam, infoAlarmAoutDVR;
	public static int infoDateFormat, infoTimeFormat, infoDst;
	/**
	 * Integer.MIN_VALUE marks a zone not yet known. Validator.stringToInt returns the same value
	 * for missing or non-numeric text, so a failed parse also reads as unknown. Known values index
	 * GMT_TIME, 0..44.
	 */
	public static int infoTimeZone = Integer.MIN_VALUE;
	public static boolean infoIsAiDetect, infoSupportWebra2, isSupportAdaptiveStream, pRef;
	public static String[] infoCamTitle;
	public static int[] infoCovertCh;
	public static String[] actVloss;
	public static String[] actAlarmOutDVR;
	public static long curr_gmttime;
	public static long sysdbCamTitle = -1L, sysdbCovert = -1L, sysdbTzone = -1L;
	public static MyTimeZoneManager mytzman;
	/**
	 * hh is the 12-hour clock and a adds the AM/PM marker, so 13:05:09 prints as 01:05:09 PM.
	 */
	public static SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");

	// Viewing
	public static int play_mode = 1;
	public static int current_view_channel = 1;
	public static int current_view_cnt = 1;
	public static int current_audio_channel;
	public static int current_alarm_channel;
	public static int current_ptz_preset_num;
	public static int speed = 1;
	public static boolean direction = true;
	public static long start_time;
	public static long lastVideoTimestamp;
	public static int maxFrame;
	public static int newWidth, newHeight;
	public static boolean usableHD, isIframeOnly, doBuffering, checkDisplayNosignal, ptz_list, isFirst;
	public static boolean View_run, Receiver_run, PlaybackView_run;

	// Legacy RTSP session
	public static String command = "OPTIONS";
	public static int RTSPSeqNb = 10;
	public static String RTSPid;
	public static String realm;
	public static String nonce;
	public static boolean isRtspAuth;
	public static boolean useSEED;
	public static ITX_SEED seed;

	// App-wide key for stored credentials
	private static final byte[] KEY = "dorvero.bigbro.1".getBytes(Charset.forName("UTF-8"));
	/**
	 * Stays null until roundKey() first runs; after that it holds the same 32-int array.
	 */
	private static int[] roundKey;

	/**
	 * Synchronized so two first callers cannot both derive the key. SeedRoundKey fills the 32 ints
	 * from KEY.
	 */
	private static synchronized int[] roundKey() {
		if (roundKey == null) {
			roundKey = new int[32];
			SEED_KISA.SeedRoundKey(roundKey, KEY);
		}
		return roundKey;
	}

	// SEED-encrypts the first len bytes, zero-padded to whole 16-byte blocks (at least one)
	public static byte[] GseedEncrypte(byte[] data, int len) {
		// Rounds len up to whole blocks, with at least one. len 0 gives 16, len 16 gives 16, len
		// 17 gives 32. len must not be negative, or the fill below throws.
		int n = Math.max(1, (len + 15) / 16) * 16;
		// copyOf zero-fills when data is shorter than n and cuts when it is longer.
		byte[] in = Arrays.copyOf(data, n);
		// Zeroes every byte from len up to n, so bytes of data past len are never encrypted.
		// Example: 20 bytes with len 5 gives n = 16, and bytes 5..15 become 0.
		Arrays.fill(in, Math.min(len, data.length), n, (byte) 0);
		byte[] out = new byte[n];
		byte[] blk = new byte[16], enc = new byte[16];
		// Each 16-byte block is encrypted on its own with the same round key.
		for (int i = 0; i < n; i += 16) {
			System.arraycopy(in, i, blk, 0, 16);
			SEED_KISA.SeedEncrypt(blk, roundKey(), enc);
			System.arraycopy(enc, 0, out, i, 16);
		}
		return out;
	}

	// Decrypts the Arrays.toString text of GseedEncrypte's output; anything else (plain text) comes back as given
	public static String DecryptBynaryToString(String text) {
		// null comes back as "", never as null.
		if (text == null) return "";
		String s = text.trim();
		// Only text shaped like "[12, -3, ...]" is treated as ciphertext. Anything else is
		// returned unchanged and untrimmed.
		if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') return text;
		String[] items = s.substring(1, s.length() - 1).split(",");
		// "[]" splits into one empty item, and 1 % 16 != 0, so it is returned as given.
		if (items.length % 16 != 0) return text;
		byte[] data = new byte[items.length];
		try {
			// parseByte takes -128..127, the range Arrays.toString prints for bytes. Any other
			// item falls back to the plain text.
			for (int i = 0; i < items.length; i++) data[i] = Byte.parseByte(items[i].trim());
		} catch (NumberFormatException e) {
			return text;
		}
		byte[] blk = new byte[16], dec = new byte[16];
		for (int i = 0; i < data.length; i += 16) {
			System.arraycopy(data, i, blk, 0, 16);
			SEED_KISA.SeedDecrypt(blk, roundKey(), dec);
			// Decrypts in place, overwriting the ciphertext block just copied out.
			System.arraycopy(dec, 0, data, i, 16);
		}
		int end = data.length;
		while (end > 0 && data[end - 1] == 0) end--;
		// Decodes with the platform default charset.
		return new String(data, 0, end);
	}

	// Directory for snapshots, created when missing
	public static File getFilePath() {
		// PACKAGE_NAME must be set first, because a null child name makes the File constructor
		// throw.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PACKAGE_NAME);
		// The directory is returned even when mkdirs fails.
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
}
