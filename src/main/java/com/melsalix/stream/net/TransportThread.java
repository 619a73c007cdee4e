/*
 * Reader thread for PlainTCP. It reports the connection, then repeatedly receives up to 1024 bytes
 * and passes them to the listener. It stops at end of stream, when the socket closes, after
 * stopTransport(false), or on an I/O error.
 */
package com.melsalix.stream.net;

import java.io.IOException;

/**
 * Client connection handler.
 */
class TransportThread extends Thread {
	
    private final PlainTCP transport;
    private volatile SafeTransportListener listener;
    /**
     * Cleared through setRunning by stopTransport; checked once per loop pass, after receive
     * returns.
     */
    private boolean isRunning = true;
    
    public TransportThread(PlainTCP transport, TransportListener listener) {
        this.transport = transport;
        this.listener = new SafeTransportListener(listener);
    }

    public SafeTransportListener getListener() {
		return listener;
	}

	public void setListener(TransportListener listener) {
	    this.listener = new SafeTransportListener(listener);
	}

	public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

	@Override
    public void run() {

        int n;
        // One array serves every read, so dataReceived must copy what it keeps before returning.
        byte b[] = new byte[1024];
        
        listener.connected(transport);
        
        try {
            do {
                if ((n = transport.receive(b)) != -1) 
                {
                    listener.dataReceived(transport, b, n);

                } else 
                {
                    // End of stream fires EOFreceived and then remoteDisconnection, in that order,
                    // and leaves the loop.
                    listener.EOFreceived(transport, "End Of File");
                    listener.remoteDisconnection(transport);
                    break;
                }

            } while (transport.isConnected() && isRunning);
            
        } catch (IOException e) {
        	// A read that failed because disconnect closed the socket finds isConnected false and
        	// is not reported.
        	if(transport.isConnected())
        		listener.error(transport, e);
        }
    }
}
