/*
 * Builds RTSP request text for whichever command is named in the shared ITX state and sends it
 * over a BufferedWriter or a SocketChannel. Both send_RTSP_request overloads read ITX.command,
 * ITX.play_mode, the sequence counter, credentials, nonce and session id, so callers set those
 * fields before each call. When ITX.isRtspAuth is set, DESCRIBE and SETUP add a Digest
 * Authorization header built from three MD5_Hash calls. PLAY puts the viewed channel range into
 * its URL query through setChannelMask, and in playback mode also the time window from
 * setPlaybackParam. Each send returns 0, or 2999 when anything throws.
 */
package com.melsalix.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.activities.util.FrameTypeSelector;
import com.melsalix.utils.ByteUtils;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SendRequestMsg {
	/**
	 * Stream_index put into PLAY URLs when exactly one channel is viewed; with any other view
	 * count the index is "2". It is public and mutable, so other code may change it between
	 * requests.
	 */
	public static String HD = "2";

	/**
	 * Joins the arguments with ':' and returns the MD5 of that text, using the platform default
	 * charset, as lowercase hex padded to 32 digits. For example, {"a","b"} hashes "a:b", and an
	 * empty array hashes empty input.
	 */
	public static String MD5_Hash(String args[]) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				// The separator goes only between arguments, never before the first or after the
				// last.
				md.update(":".getBytes(), 0, 1);
			}
			byte[] argBytes = args[i].getBytes();
			md.update(argBytes, 0, argBytes.length);
		}
		// Signum 1 reads the 16 digest bytes as a positive number, so a first byte of 0x80 or more
		// does not produce a minus sign.
		BigInteger a = new BigInteger(1, md.digest());

		String hashedText = a.toString(16);
		// toString(16) drops leading zeros, so a digest starting with byte 0x0a gives only 31
		// digits; one '0' is put back to keep the fixed 32-character width.
		while (hashedText.length() < 32) {
			hashedText = "0" + hashedText;
		}
		return hashedText;
	}

	/**
	 * Formats the request for ITX.command, then writes and flushes it. The sequence number is
	 * raised before the command is checked, so an unrecognised command still uses one up and
	 * writes an empty string. Returns 0, or 2999 if building or writing throws, including when
	 * ITX.command is null.
	 */
	public static int send_RTSP_request(BufferedWriter bw, String ip) {
		StringBuffer request_buf = new StringBuffer();
		FrameTypeSelector frameTypeSelector = new FrameTypeSelector();
		ITX.RTSPSeqNb++;
		int errnum = 0;
		String play_mode;
		// Only play_mode 1 selects live; every other value is treated as playback, both in the URL
		// path and in the PLAY query layout.
		if (ITX.play_mode == 1) {
			play_mode = "live";
		} else {
			play_mode = "playback";
		}
		try {

			if (ITX.command.equals("OPTIONS") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("DESCRIBE") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Accept: application/sdp" + "\r\n");
				if (ITX.isRtspAuth) {
					// Digest response: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri),
					// response = MD5(HA1:nonce:HA2), the form without qop. realm and nonce are
					// read from ITX, so they must already hold the values from the server's
					// challenge.
					String[] sHA1Param = { ITX.userName, ITX.realm, ITX.userPass };
					String[] sHA2Param = { "DESCRIBE", "rtsp://" + ip + "/" + play_mode };
					String sHashA1 = MD5_Hash(sHA1Param);
					String sHashA2 = MD5_Hash(sHA2Param);
					String[] sHAResParam = { sHashA1, ITX.nonce, sHashA2 };
					String sHAParam = MD5_Hash(sHAResParam);
					request_buf.append("Authorization: Digest username=\"" + ITX.userName + "\", ");
					request_buf.append("realm=\"" + ITX.realm + "\", ");
					request_buf.append("nonce=\"" + ITX.nonce + "\", ");
					request_buf.append("uri=\"" + "rtsp://" + ip + "/" + play_mode + "\", ");
					request_buf.append("response=\"" + sHAParam + "\" ");
					request_buf.append("\r\n");
				}
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("SETUP") == true) {
				// SETUP targets track0 and asks for RTP carried inside the RTSP TCP connection on
				// interleaved channels 0 and 1.
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/track0" + " RTSP/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play\r\n");
				if (ITX.isRtspAuth) {
					String[] sHA1Param = { ITX.userName, ITX.realm, ITX.userPass };
					String[] sHA2Param = { "SETUP", "rtsp://" + ip + "/" + play_mode };
					String sHashA1 = MD5_Hash(sHA1Param);
					String sHashA2 = MD5_Hash(sHA2Param);
					String[] sHAResParam = { sHashA1, ITX.nonce, sHashA2 };
					String sHAParam = MD5_Hash(sHAResParam);
					request_buf.append("Authorization: Digest username=\"" + ITX.userName + "\", ");
					request_buf.append("realm=\"" + ITX.realm + "\", ");
					request_buf.append("nonce=\"" + ITX.nonce + "\", ");
					request_buf.append("uri=\"" + "rtsp://" + ip + "/" + play_mode + "\", ");
					request_buf.append("response=\"" + sHAParam + "\" ");
					request_buf.append("\r\n");
				}
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("PLAY") == true) {
				// The live query carries the channel bitmask, an all-zero audio mask, the stream
				// index, and the I-frame-only value that FrameTypeSelector returns for that index.
				if (ITX.play_mode == 1) {
					String mStream_index;
					mStream_index = HD;
					if (ITX.current_view_cnt != 1) {
						mStream_index = "2";
					}
					request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/?Live_video_channel_mask="
							+ setChannelMask() + "&Live_audio_channel_mask=0x00000000&Stream_index=" + mStream_index + "&Iframe_only="
							+ frameTypeSelector.getFrameType(mStream_index) + " RTSP/1.0\r\n");
				} else {
					String[] playback_array = new String[4];
					// Fills start time, end time, direction and speed, in that order, from ITX
					// before the query is built.
					setPlaybackParam(playback_array);
					String mStream_index;
					mStream_index = HD;
					if (ITX.current_view_cnt != 1) {
						mStream_index = "2";
					}
					Log.i(SendRequestMsg.class.getSimpleName(), "PLAYBACK : " + playback_array[0] + "  " + playback_array[1] + "  "
							+ playback_array[2] + "  " + playback_array[3]);
					// The playback query has the same mask and stream fields with Pb_ names, then
					// the time window, direction and speed; a '/' follows the speed before the
					// protocol version.
					request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "?Pb_video_channel_mask=" + setChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000&Stream_index=" + mStream_index + "&Iframe_only="
							+ frameTypeSelector.getFrameType(mStream_index) + "&Pb_start_time=" + playback_array[0] + "&Pb_end_time="
							+ playback_array[1] + "&Pb_direction=" + playback_array[2] + "&Pb_speed=" + playback_array[3] + "/"
							+ " RTSP/1.0\r\n");
				}
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// ITX.RTSPid is sent as the Session value, so it must hold the session id the
				// server returned for SETUP.
				request_buf.append("Session:" + ITX.RTSPid + "\r\n");
				// npt=0.000- asks for play from time zero onward with no end point.
				request_buf.append("Range: npt=0.000-\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("TEARDOWN") == true || ITX.command.equals("PAUSE") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/" + " RTSP/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Session: " + ITX.RTSPid + "\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("GET_PARAMETER") == true) {
				// Sends time_zone and dst_onoff as header lines with empty values, followed by the
				// session line, and no User-Agent.
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("time_zone: ");
				request_buf.append("\r\n");
				request_buf.append("dst_onoff: ");
				request_buf.append("\r\n");
				request_buf.append("Session: " + ITX.RTSPid + "\r\n");
				request_buf.append("\r\n");
			}
			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : " + request_buf.toString());
			// The flush sends the whole request now; without it, the text could stay in the
			// writer's buffer and no reply would arrive.
			bw.write(request_buf.toString());
			bw.flush();
		} catch (Exception e) {
			// Every failure becomes the single code 2999, and the exception itself is dropped.
			errnum = 2999;
		}
		return errnum;
	}

	/**
	 * Builds the same request text as the BufferedWriter overload, but writes it to a
	 * SocketChannel as default-charset bytes, with no flush step. It also raises the sequence
	 * number first and returns 0 or 2999.
	 */
	@SuppressWarnings("static-access")
	public static int send_RTSP_request(SocketChannel socketChannel, String ip) {
		StringBuffer request_buf = new StringBuffer();
		FrameTypeSelector frameTypeSelector = new FrameTypeSelector();
		ITX.RTSPSeqNb++;
		int errnum = 0;
		String play_mode;
		if (ITX.play_mode == 1) {
			play_mode = "live";
		} else {
			play_mode = "playback";
		}
		try {

			if (ITX.command.equals("OPTIONS") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP" + "/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("DESCRIBE") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP" + "/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Accept: application/sdp" + "\r\n");
				if (ITX.isRtspAuth) {
					String[] sHA1Param = { ITX.userName, ITX.realm, ITX.userPass };
					String[] sHA2Param = { "DESCRIBE", "rtsp://" + ip + "/" + play_mode };
					String sHashA1 = MD5_Hash(sHA1Param);
					String sHashA2 = MD5_Hash(sHA2Param);
					String[] sHAResParam = { sHashA1, ITX.nonce, sHashA2 };
					String sHAParam = MD5_Hash(sHAResParam);
					request_buf.append("Authorization: Digest username=\"" + ITX.userName + "\", ");
					request_buf.append("realm=\"" + ITX.realm + "\", ");
					request_buf.append("nonce=\"" + ITX.nonce + "\", ");
					request_buf.append("uri=\"" + "rtsp://" + ip + "/" + play_mode + "\", ");
					request_buf.append("response=\"" + sHAParam + "\" ");
					request_buf.append("\r\n");
				}
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("SETUP") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/track0" + " RTSP" + "/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play\r\n");
				if (ITX.isRtspAuth) {
					String[] sHA1Param = { ITX.userName, ITX.realm, ITX.userPass };
					String[] sHA2Param = { "SETUP", "rtsp://" + ip + "/" + play_mode };
					String sHashA1 = MD5_Hash(sHA1Param);
					String sHashA2 = MD5_Hash(sHA2Param);
					String[] sHAResParam = { sHashA1, ITX.nonce, sHashA2 };
					String sHAParam = MD5_Hash(sHAResParam);
					request_buf.append("Authorization: Digest username=\"" + ITX.userName + "\", ");
					request_buf.append("realm=\"" + ITX.realm + "\", ");
					request_buf.append("nonce=\"" + ITX.nonce + "\", ");
					request_buf.append("uri=\"" + "rtsp://" + ip + "/" + play_mode + "\", ");
					request_buf.append("response=\"" + sHAParam + "\" ");
					request_buf.append("\r\n");
				}
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("PLAY") == true) {
				if (ITX.play_mode == 1) {
					String mStream_index;
					mStream_index = HD;
					if (ITX.current_view_cnt != 1) {
						mStream_index = "2";
					}
					request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/?Live_video_channel_mask="
							+ setChannelMask() + "&Live_audio_channel_mask=0x00000000&Stream_index=" + mStream_index + "&Iframe_only="
							+ frameTypeSelector.getFrameType(mStream_index) + " RTSP" + "/1.0\r\n");

				} else {
					String[] playback_array = new String[4];
					setPlaybackParam(playback_array);
					String mStream_index;
					mStream_index = HD;
					if (ITX.current_view_cnt != 1) {
						mStream_index = "2";
					}
					Log.i(SendRequestMsg.class.getSimpleName(), "PLAYBACK : " + playback_array[0] + "  " + playback_array[1] + "  "
							+ playback_array[2] + "  " + playback_array[3]);
					request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "?Pb_video_channel_mask=" + setChannelMask()
							+ "&Pb_audio_channel_mask=0x00000000&Stream_index=" + mStream_index + "&Iframe_only="
							+ frameTypeSelector.getFrameType(mStream_index) + "&Pb_start_time=" + playback_array[0] + "&Pb_end_time="
							+ playback_array[1] + "&Pb_direction=" + playback_array[2] + "&Pb_speed=" + playback_array[3] + "/"
							+ " RTSP" + "/1.0\r\n");
				}
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Session:" + ITX.RTSPid + "\r\n");
				request_buf.append("Range: npt=0.000-\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("TEARDOWN") == true || ITX.command.equals("PAUSE") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + "/" + " RTSP" + "/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("Session: " + ITX.RTSPid + "\r\n");
				request_buf.append("User-Agent: ITX Security \r\n");
				request_buf.append("\r\n");
			} else if (ITX.command.equals("GET_PARAMETER") == true) {
				request_buf.append(ITX.command + " " + "rtsp://" + ip + "/" + play_mode + " RTSP" + "/1.0\r\n");
				request_buf.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request_buf.append("time_zone: ");
				request_buf.append("\r\n");
				request_buf.append("dst_onoff: ");
				request_buf.append("\r\n");
				request_buf.append("Session: " + ITX.RTSPid + "\r\n");
				request_buf.append("\r\n");
			}
			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : " + request_buf.toString());
			// ByteBuffer.wrap gives a buffer whose position is 0 and whose limit is at the end, so
			// write starts from the first request byte.
			socketChannel.write(ByteBuffer.wrap(request_buf.toString().getBytes()));
		} catch (Exception e) {
			e.getStackTrace();
			errnum = 2999;
		}
		return errnum;
	}

	/**
	 * Returns "0x0000" followed by the hex text of two bytes: the first byte covers 0-based
	 * channels 8..15 and the second covers channels 0..7. A bit is set when its channel lies in
	 * current_view_channel-1 through current_view_channel+current_view_cnt-2. For example, channel
	 * 1 with 4 views gives range 0..3, so the first byte is 0 and the second 0x0F; channel 9 with
	 * 4 views gives 0x0F and then 0.
	 */
	private static String setChannelMask() {

		int lowByteMask = 0;
		int highByteMask = 0;
		for (int i = 7; i >= 0; i--) {
			// i runs from 7 down to 0, so the channel number runs from 8 up to 15, and the bit 7-i
			// equals that channel number minus 8.
			int sused_channel_num = 15 - i;
			if ((sused_channel_num >= ITX.current_view_channel - 1)
					&& (sused_channel_num <= ITX.current_view_channel + ITX.current_view_cnt - 2)) {
				highByteMask = highByteMask + (int) Math.pow(2, 7 - i);
			}
		}
		// The cast keeps the low eight bits. The mask cannot exceed 255 because each loop adds at
		// most the eight distinct powers 2^0 to 2^7.
		String ret = "0x0000" + ByteUtils.toHexString((byte) highByteMask);

		for (int i = 15; i >= 8; i--) {
			int sused_channel_num = 15 - i;
			if ((sused_channel_num >= ITX.current_view_channel - 1)
					&& (sused_channel_num <= ITX.current_view_channel + ITX.current_view_cnt - 2)) {
				// Here the channel number, 0..7, is itself the bit index.
				lowByteMask = lowByteMask + (int) Math.pow(2, sused_channel_num);
			}
		}
		ret = ret + ByteUtils.toHexString((byte) lowByteMask);

		Log.e("conver", ret);
		return ret;

	}

	/**
	 * Writes start, end, direction and speed into slots 0 to 3. Forward play puts ITX.start_time
	 * in the start slot with 0 as the end; backward play puts it in the end slot with 0 as the
	 * start. Speed is ITX.speed in decimal.
	 */
	private static void setPlaybackParam(String[] playback_array) {

		if (ITX.direction) {
			playback_array[0] = Long.toString(ITX.start_time);
			playback_array[1] = "0";
			playback_array[2] = "Forward";

		} else {
			playback_array[1] = Long.toString(ITX.start_time);
			playback_array[0] = "0";
			playback_array[2] = "Backward";

		}
		playback_array[3] = Integer.toString(ITX.speed);

	}

}
