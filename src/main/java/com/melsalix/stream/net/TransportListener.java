/*
 * Callbacks a transport fires for connection, sent data, received bytes, end of stream, remote
 * disconnection and errors.
 */
package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;

public interface TransportListener {
    public void connected(Transport source) throws Throwable;

    public void dataSent(Transport source) throws Throwable;

    /**
     * Only b[0..n-1] is valid; TransportThread reuses b on its next read.
     */
    public void dataReceived(Transport source, byte[] b, int n) throws Throwable;

    public void remoteDisconnection(Transport source) throws Throwable;

    public void EOFreceived(Transport source, String message );
    
    public void error(Transport source, Throwable error);

    public void error(Transport source, Message message, Throwable error);
}
