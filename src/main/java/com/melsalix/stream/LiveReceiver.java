/*
 * A StreamReceiver built from a target URI and channel id.
 */
package com.melsalix.stream;

public class LiveReceiver extends StreamReceiver {

    public LiveReceiver(final String targetUri, final int channelId) {
    
        super(targetUri, channelId);
    }
}
