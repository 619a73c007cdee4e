/*
 * Playback variant of StreamReceiver that only passes the camera id and channel to its
 * constructor.
 */
package com.melsalix.stream;

public class PlaybackReceiver extends StreamReceiver {
	
	public PlaybackReceiver(String camId, int channel){
		super(camId, channel);
	}

}
