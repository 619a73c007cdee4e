/*
 * Reader thread for PlainTCPNIO that keeps reading the channel into one 2048-byte buffer until end
 * of stream or disconnection.
 */
package com.melsalix.stream.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client connection handler.
 */
class TransportThread2 extends Thread {
	
    private final PlainTCPNIO transport;
    private volatile SafeTransportListener listener;

    public TransportThread2(PlainTCPNIO transport, TransportListener listener) {
        this.transport = transport;
        this.listener = new SafeTransportListener(listener);
    }

    public SafeTransportListener getListener() {
		return listener;
	}

	public void setListener(TransportListener listener) {
	    this.listener = new SafeTransportListener(listener);
	}

    public void run() {

        ByteBuffer b;
        
        // Allocated once; every receive call writes into this same buffer.
        b = ByteBuffer.allocate(2048);
        
        // reads until end of stream or disconnection; received data is not dispatched
        try {
            // Any IOException leaves the loop and ends the thread with no listener callback.
            do {
                // -1 means the peer closed its side of the connection.
                if (transport.receive(b) == -1) 
                {
                    break;
                }

            } while (transport.isConnected());
            
        } catch (IOException e) {
        }
    }
}
