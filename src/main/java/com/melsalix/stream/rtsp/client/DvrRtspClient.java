/*
 * Sends RTSP PLAY and TEARDOWN requests for a recorder, carrying the stream selection in a query
 * string appended to the request URI. The channel masks, I-frame-only flag and stream index feed
 * that string: every constructor runs init to build a live-view query, livePlay rebuilds it, and
 * playback replaces it with a playback query. Both then call play, which sends PLAY to uri plus
 * urlparam, so setter changes reach the server only through a later livePlay or playback call.
 * setEncryption turns codec names into bits of the inherited encryptionMask.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.rtsp.Request;

import java.io.IOException;

public class DvrRtspClient extends ItxRtspClient {
	/** MASK Video1 channel */
	private int videoChannelMask = 0x00000001;
	
	/** MASK Audio1 channel */
	private int audioChannelMask = 0x00000000;
	
	/** Only I-slice frame(IDR) back response. default: false */
	private boolean iFrameOnly = false;
	
	/** Selected stream index */
	private int streamIDX = 0x00000002;
	
	private String path = "live";
	
	/**
	 * Replaced by init in every constructor, so a urlparam given to the three-argument constructor
	 * reaches only the superclass, not this field.
	 */
	private String urlparam = "test";
	
	public DvrRtspClient() {
		init();
	}
	
	public DvrRtspClient(String uri, String key) {
		super(uri, key);
		init();

	}
	
	public DvrRtspClient(String uri, String key, String urlparam) {
		super(uri, key, urlparam);
		init();
	}
	
	/**
	 * With the defaults set here the query becomes
	 * "?Live_video_channel_mask=0x00000001&Live_audio_channel_mask=0x00000000&Iframe_only=0&Stream_index=2".
	 */
	private void init() {
		videoChannelMask = 0x00000001;
		audioChannelMask = 0x00000000;
		iFrameOnly = false;
		streamIDX = 0x00000002;
		
		path = "live";
		
		urlparam = "?Live_video_channel_mask=" + String.format("0x%08x", videoChannelMask)
				 + "&Live_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) 
				 + "&Iframe_only=" + (iFrameOnly ? 1 : 0) 
				 + "&Stream_index=" + streamIDX ;

	}
			
	@Override
	public void play() throws IOException {
		try {

			ignoreFlag = false;

			// The query is appended directly to the URI text, so urlparam must start with "?".
			send(messageFactory.outgoingRequest(uri.toString()+urlparam, Request.Method.PLAY, nextCSeq(), session));

		} catch (Exception ex) {
			// Failures go to the listener instead of being thrown despite the throws clause; with
			// no listener they are dropped.
			if (clientListener != null) {
				clientListener.generalError(this, ex);
			}
		}
	}
	
	@Override
	public void teardown() {
		if (session == null) {
			return ;
		}

		try {
			// TEARDOWN uses the bare URI without the query string.
			send(messageFactory.outgoingRequest(uri.toString(), Request.Method.TEARDOWN, nextCSeq(), session));

		} catch (Exception ex) {
			if (clientListener != null) {
				clientListener.generalError(this, ex);
			}
		}
	}
	
	/**
	 * Changes here and in the other setters take effect only when livePlay or playback rebuilds
	 * urlparam.
	 */
	public void setVideoChannelMask(int videoChannelMask) {
		this.videoChannelMask = videoChannelMask;
	}

	public int getAudioChannelMask() {
		return audioChannelMask;
	}

	public void setAudioChannelMask(int audioChannelMask) {
		this.audioChannelMask = audioChannelMask;
	}

	public boolean getIFrameOnly() {
		return iFrameOnly;
	}

	public void setIFrameOnly(boolean iFrameOnly) {
		this.iFrameOnly = iFrameOnly;
	}

	public int getStreamIDX() {
		return streamIDX;
	}

	public void setStreamIDX(int streamIDX) {
		this.streamIDX = streamIDX;
	}

	public void livePlay() throws IOException {
		urlparam = "?Live_video_channel_mask=" + String.format("0x%08x", videoChannelMask)
				 + "&Live_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) 
				 + "&Iframe_only=" + (iFrameOnly ? 1 : 0) 
				 + "&Stream_index=" + streamIDX ;
		
		play();
	}
	
	/**
	 * PlayBack Format : URI?Pb_video_channel_mask=%s&Pb_audio_channel_mask=%s
	 *   &Pb_start_time=%d&Pb_end_time=%d&Pb_direction=%s&Pb_speed=%d
	 *   &Iframe_only=%d&Pb_rate_ctl=1&Stream_index=%d/
	 */
	public void playback(long starttime, long endtime, int direction, int speed) throws IOException {
		// A direction of 1 gives "Forward" and any other value "Backward"; times and speed are
		// written as decimal numbers, and the string ends with "/" after the stream index.
		urlparam =  "?Pb_video_channel_mask=" + String.format("0x%08x", videoChannelMask)
				  + "&Pb_audio_channel_mask=" + String.format("0x%08x", audioChannelMask) 
				  + "&Pb_start_time=" + starttime
				  + "&Pb_end_time=" + endtime 
				  + "&Pb_direction=" + (direction==1?"Forward":"Backward") 
				  + "&Pb_speed=" +	speed
				  + "&Iframe_only=" + (iFrameOnly ? 1 : 0) 
				  + "&Pb_rate_ctl=1"
				  + "&Stream_index=" + streamIDX + "/";
		
		play();
	}

	@Override
	public void setEncryption(String password, String[] codecType) {
		// The password is not used here. Each entry contributes at most one bit, checked in the
		// order video1, video2, audio, so {"video1", "audio"} gives 0x500 and an entry matching
		// none adds nothing.
		int encMask = 0x0;

		for (String encType : codecType) {
			if (encType.indexOf("video1")>=0) {
				encMask |= 0x100;

			} else if (encType.indexOf("video2")>=0) {
				encMask |= 0x200;
				
			} else if (encType.indexOf("audio")>=0) {
				encMask |= 0x400;
			}
		}

		encryptionMask = encMask;
	}	
}
