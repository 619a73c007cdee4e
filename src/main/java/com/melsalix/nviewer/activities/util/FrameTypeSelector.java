package com.melsalix.nviewer.activities.util;

import com.dorvero.bigbrother.common.ITX;

/**
 * Picks the RTSP Iframe_only value for a stream index. I-frame-only is a mode of the sub stream:
 * the main (HD) stream "1" always asks for all frames, as PLAY_IFRAMEONLY moves off stream 1
 * rather than thinning it; other streams follow ITX.isIframeOnly.
 */
public class FrameTypeSelector {

	/**
	 * Returns 0 or 1. A null index is not "1", so it follows ITX.isIframeOnly.
	 */
	public int getFrameType(String streamIndex) {
		if ("1".equals(streamIndex)) {
			return 0;
		}
		return ITX.isIframeOnly ? 1 : 0;
	}
}
