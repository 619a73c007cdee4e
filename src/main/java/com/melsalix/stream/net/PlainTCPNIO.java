/*
 * Does the same transport job over a SocketChannel. connect blocks until the TCP connection
 * exists, switches the channel to non-blocking mode, registers it for reads with a new Selector,
 * and starts a TransportThread2 that keeps calling receive. receive fills caller-supplied
 * ByteBuffers. The listener set before connect is the one passed to the thread.
 */
package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;
import com.melsalix.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class PlainTCPNIO implements TransportNIO {

    private SocketChannel     socketChannel;
    private Selector            selector;
    private TransportListener   transportListener;
    private TransportThread2 thread;
   
    private int timeout = 0;
    
    @Override
    public void connect(URI uri) throws IOException {
        
        int port = uri.getPort();

        // A URI without a port yields -1, so 5554 is used.
        if (port == -1) {
            port = 5554;
        }
        
        socketChannel = SocketChannel.open();
        // Connects in blocking mode, so the connection is established when this returns; the
        // channel is non-blocking from then on.
        socketChannel.connect(new InetSocketAddress(uri.getHost(), port));
        socketChannel.configureBlocking(false);
        selector = Selector.open();
        socketChannel.register(selector, SelectionKey.OP_READ);

        thread = new TransportThread2(this, transportListener);
        thread.setName("PlainTCPThread");
        // Unlike PlainTCP's reader this thread is not a daemon, so while it runs it keeps the JVM
        // alive.
        thread.start();
    }

    @Override
    public void disconnect() {
        try {
            // Exceptions from close are dropped.
            if (socketChannel != null)
                socketChannel.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean isConnected() {
        return socketChannel != null && socketChannel.isConnected();
    }

    @Override
    public void setTransportListener(TransportListener transportListener) {
        this.transportListener = transportListener;
        
        if( thread != null ){
            thread.setListener(transportListener);
        }
    }

    @Override
    public void setUserData(Object object) {
        // Do nothing
    }

    @Override
    public synchronized  int receive(ByteBuffer b) throws IOException {

        return socketChannel.read(b);
    }

    @Override
    public synchronized int receive(ByteBuffer[] dsts, int offset, int length) throws IOException {
    
        // Scattering read into dsts[offset] through dsts[offset + length - 1]; the long byte count
        // is narrowed to int.
        return (int) socketChannel.read(dsts, offset, length);
    }
    
    @Override
    public void sendMessage(Message msg) throws IOException, MissingHeaderException {
    }

    @Override
    public void setTimeout(int timeout) {
        
        
    }
}
