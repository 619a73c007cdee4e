/*
 * Contract for a channel-based transport: the same connect, listener and send calls as Transport,
 * but receive fills ByteBuffers, and there is no stopTransport.
 */
package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;
import com.melsalix.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;

public interface TransportNIO {
    public void connect(URI uri) throws IOException;

    public void disconnect();

    public boolean isConnected();

    public void setTransportListener(TransportListener transportListener);

    public void setUserData(Object object);

    public int receive(ByteBuffer b) throws IOException;
    
    /**
     * Scattering variant that fills byteBuffers[offset] onward across length buffers, returning
     * the total read.
     */
    public int receive(ByteBuffer[] byteBuffers, int offset, int length) throws IOException;
    
    public void sendMessage(Message msg) throws IOException, MissingHeaderException;

    public void setTimeout(int timeout) throws SocketException ;
}
