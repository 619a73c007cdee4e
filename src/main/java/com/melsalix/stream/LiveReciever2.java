/*
 * Runs as a thread that reads a framed video stream from an InputStream and reports to the UI
 * through an Android Handler. getInputStream pulls an exact number of bytes into reusable header
 * buffers sized for the 4-byte RTSP, 12-byte RTP and 24-byte codec headers. checkAddQueue reads
 * the current itxHeader and decides frame by frame whether a frame is queued for display, using
 * per-channel state shared across calls. makeTotalFrame joins the collected body chunks into one
 * array, and sendMessage posts status to the handler.
 */
package com.melsalix.stream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;
import com.melsalix.utils.ByteUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class LiveReciever2 extends Thread {
	private static final boolean DEBUG = false;
	private Handler mHandler;
	
	private RTSPHeader rtspHeader;  //RTSP channel, frame length
	private RTPHeader rtpHeader; // RTP header 
	private ITXCodecHeader itxHeader; 
	private ITXRTPData item;
	private InputStream inputStream;
	private long startTime, endTime;
	private int pFrameCnt;
	private byte[] frame;
	private int queueState;
	private byte[] RTSP, RTP, vFrame;
	public boolean bIsEndThread;

	/**
	 * Indexed by channel id, so every access first checks that the id lies in range; sized by the
	 * channel count in ITX.
	 */
	private int[] channelFrameGOPSeq = new int[ITX.infoDVRChannel]; // GOP Seq checking
	private int[] channelFPS = new int[ITX.infoDVRChannel]; // frame per second checking
	private int[] checkIFrame = new int[ITX.infoDVRChannel]; // first I frame checking
	private int[] checkMultiIFrame = new int[4];
	
	public LiveReciever2(InputStream is, Handler h) {
		inputStream = is;
		queueState = 0;
		RTSP = new byte[4];
		RTP = new byte[12];
		vFrame = new byte[24];
		mHandler = h;
	}
	
	/**
	 * A single read may return fewer bytes than asked, so this loops, appending each chunk at
	 * offset ret, until exactly size bytes are gathered; it blocks until the stream supplies them.
	 */
	private byte[] getInputStream(int size) throws Exception {
		int ret = 0;
		int tmp = 0;
		byte[] receive = null;
		byte[] utility = null;
		receive = new byte[size];
		do {
			utility = new byte[size];
			tmp = inputStream.read(utility, 0, size - ret);
			System.arraycopy(utility, 0, receive, ret, tmp);
			ret = ret + tmp;

		} while (ret < size);
		
		return receive;
	}
	
	/**
	 * Decides whether the current frame should be put into the display queue.
	 * I frames always pass; other frames are thinned out by GOP position and frame rate.
	 */
	private boolean checkAddQueue() {
		boolean isPass = false;
		// An out-of-range channel id is rejected here so the per-channel arrays are never indexed
		// outside their bounds; such frames are never queued.
		int channelId = itxHeader.getChannelId();
		if (channelId < 0 || channelId >= channelFPS.length
				|| channelId >= channelFrameGOPSeq.length
				|| channelId >= checkIFrame.length) {
			return false;
		}
		if (itxHeader.getFrameType() == 0 ||
			itxHeader.getFrameType() == 1 ||
			itxHeader.getFrameType() == 5)
		{
			if (itxHeader.getFrameType() == 1 ||
					itxHeader.getFrameType() == 5)
			{
				if (checkIFrame[itxHeader.getChannelId()] == 0) 
				{
					channelFPS[itxHeader.getChannelId()] = itxHeader.getFrameRate();
					checkIFrame[itxHeader.getChannelId()]++;
					// GOP Sequence 초기화
					channelFrameGOPSeq[itxHeader.getChannelId()] = 0;
				} 
				isPass = true;
			} else {
			
				if (checkIFrame[itxHeader.getChannelId()] != 0 && ITX.current_view_cnt != 4 && ITX.current_view_cnt != 16) {
					switch (ByteUtils.unsignedByte(itxHeader.getResolution())) {
					case 1:
					case 17:
						// For example, at 30 fps the counter runs 0..30, and positions 0, 2, 4, 6,
						// 10, 12, 16, 18 … 30 pass, because 8 and 14 are excluded.
						if (channelFPS[itxHeader.getChannelId()] >= 16)
						{
							if (channelFrameGOPSeq[itxHeader.getChannelId()]%2 == 0 &&
									channelFrameGOPSeq[itxHeader.getChannelId()] != 14 &&
									channelFrameGOPSeq[itxHeader.getChannelId()] != 8)
							{
								isPass = true;
							}
						} else {
							isPass = true;
						}
						break;
					case 2: // 주로 메인스트림 추출
					case 18:  // 서브스트림 
						if (channelFPS[itxHeader.getChannelId()] >= 16) {
							
							// At 30 fps only positions 0, 4, 8, 16, 20, 24 and 28 pass; from 8 to
							// 15 fps every even position passes, and below 8 fps every frame
							// passes.
							if ((channelFrameGOPSeq[itxHeader.getChannelId()]%4 == 0) && channelFrameGOPSeq[itxHeader.getChannelId()] != 12)
							{
								isPass = true;
							}
						} 
						else if (channelFPS[itxHeader.getChannelId()] >= 8)
						{
							if (channelFrameGOPSeq[itxHeader.getChannelId()]%2 == 0) {
								isPass = true;
							}
						} else {
							isPass = true;
						}
						break;
					case 4:
					case 20:
					case 132:
					case 148:
						// frames of these resolutions are not queued
						break;
					// Resolution values with no case here leave isPass false.
					case 142:
						isPass = true;
						break;
					}
					
				} 
				
				// GOP Sequence check
				channelFrameGOPSeq[itxHeader.getChannelId()]++;
				// Checking end GOP
				if (channelFrameGOPSeq[itxHeader.getChannelId()] > channelFPS[itxHeader.getChannelId()]) channelFrameGOPSeq[itxHeader.getChannelId()] = 0; 
			}
			
		}
		
		return isPass;
		
	}
	
	private void debug(String key, String message) {
		if(DEBUG) Log.d(key, message);
	}
	
	/**
	 * 메세지 전송
	 */
	private void sendMessage(int what, int arg1, String string) {
		// This log line is written on every call, whatever the DEBUG setting.
		Log.d("LiveViewOverlay", "[Debug] sendMessage " + "1");
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		// A null string is sent as an empty string, so receivers can read obj without a null
		// check.
		msg.obj = string == null ? "" : string;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Body frame 데이터 이어붙이기 작업
	 */
	private byte[] makeTotalFrame(ArrayList<byte[]> y_buffer, int y_total_buf) {
		// y_total_buf must be at least the sum of the chunk lengths, or arraycopy throws; any
		// larger size leaves zero bytes at the end.
		byte[] itxBody = new byte[y_total_buf];
		int desPos = 0;
		for (byte[] y : y_buffer) {
			System.arraycopy(y, 0, itxBody, desPos, y.length);
			desPos+=y.length;
		}
		
		return itxBody;
	}
	
}
