/*
 * Lets drawers and decoders report per-channel frame counts to a listener.
 */
package com.melsalix.android;

public interface PlayerListener {
	
	static final int DRAW_FRAME_CNT = 0;
	static final int DECODED_FRAME_CNT = 1;
	
	public void playerCallback (int msg_id, int num, int channelId, Object obj);
}
