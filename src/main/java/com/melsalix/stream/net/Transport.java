/*
 * Contract for a blocking byte-stream transport: connect to a URI, receive into a byte array, send
 * a Message, set a timeout, and stop the reader thread.
 */
package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;
import com.melsalix.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;

public interface Transport {
    public void connect(URI uri) throws IOException;

    public void disconnect();

    public boolean isConnected();

    public void setTransportListener(TransportListener transportListener);

    public void setUserData(Object object);

    /**
     * Returns the count of bytes read, or -1 at end of stream.
     */
    public int receive(byte[] b) throws IOException;
 
    public void sendMessage(Message msg) throws IOException, MissingHeaderException;

    public void setTimeout(int timeout) throws SocketException ;
    
    public void stopTransport(boolean flag) ;
}
