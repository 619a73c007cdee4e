/*
 * Opens a classic blocking TCP socket to a URI's host and port, then starts a daemon
 * TransportThread that loops on receive and reports what arrives to the listener. sendMessage
 * writes a Message's bytes straight to the socket and signals dataSent. disconnect closes the
 * socket, which ends the reader. The listener should be set before connect, because connect hands
 * the current one to the new thread.
 */
package com.melsalix.stream.net;

import android.util.Log;

import com.melsalix.stream.rtsp.Message;
import com.melsalix.stream.rtsp.MissingHeaderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

public class PlainTCP implements Transport {
    private BufferedInputStream  bis;
    private BufferedOutputStream bos;
    private Socket socket;
    private TransportListener transportListener;
    private TransportThread thread;
    private int timeout = 0;
    
    @Override
    public void connect(URI uri) throws UnknownHostException, IOException {
        
        int port = uri.getPort();

        // A URI written without a port gives -1 here, so it falls back to 5554.
        if (port == -1) {
            port = 5554;
        }
        
        socket = new Socket();
        // timeout is whatever setTimeout stored earlier; the default 0 makes connect wait with no
        // limit.
        socket.connect(new InetSocketAddress(uri.getHost(), port), timeout);

        bos = new BufferedOutputStream(socket.getOutputStream());
        bis = new BufferedInputStream(socket.getInputStream());
        
        // The thread wraps the listener held at this moment; a later setTransportListener swaps it
        // through setListener.
        thread = new TransportThread(this, transportListener);
        thread.setName("PlainTCPThread");
        // As a daemon, a reader still blocked in receive does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        
        // Each connect overwrites the shared static with this socket; the new instance only serves
        // to reach that field.
        NetInformation netInformation = new NetInformation();
        netInformation.socketInfo = socket;
    }

    @Override
    public void disconnect() {
        // Closing makes the reader's blocked read throw; isClosed is then true, so TransportThread
        // skips reporting it. Exceptions from close are dropped.
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public void setTransportListener(TransportListener transportListener) {
        this.transportListener = transportListener;
        
        if(thread != null){
            thread.setListener(transportListener);
        }
    }

    @Override
    public void setUserData(Object object) {
        // Do nothing
    }

    @Override
    public synchronized  int receive(byte[] b) throws IOException {

        return socket.getInputStream().read(b);
    }

    @Override
    public void sendMessage(Message msg) throws IOException, MissingHeaderException {

        socket.getOutputStream().write(msg.getBytes());

        Log. d("RTSPMessage", "Send : " + new String(msg.getBytes()));

        // Needs a prior connect, since the listener is reached through thread, which connect
        // creates.
        thread.getListener().dataSent(this);
    }

    @Override
    public void setTimeout(int timeout) throws SocketException {
        // Before connect the value is only kept for the connect call; on a connected socket it
        // also becomes the read timeout.
        this.timeout = timeout;
        if( socket != null )
            if(socket.isConnected())
                socket.setSoTimeout(timeout);
    }

    @Override
    public void stopTransport(boolean flag) {
        // With flag false the reader stops at its next loop check, which only comes after the
        // current receive returns.
        if( thread != null )
        {
            synchronized(thread)
            {
                thread.setRunning(flag);
                thread.interrupt();
            }
        }
    }
}
