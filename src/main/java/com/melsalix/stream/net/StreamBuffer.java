package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Accumulates received bytes in a direct buffer that grows on overflow. The position marks the end
 * of the stored data.
 */
public class StreamBuffer {

    private ByteBuffer buffer = null;
    int MINIMUM_BUFFER_SIZE = 80000;
    private Message message;
    public StreamBuffer() {}
    
    
    public synchronized void addData(byte[] data, int length) {
          //if init buffer
          if (buffer == null) {
            //allocate a new one
            buffer = ByteBuffer.allocateDirect(length > MINIMUM_BUFFER_SIZE ? length : MINIMUM_BUFFER_SIZE);
            //put data
            buffer.put(data, 0, length);
          } else {
            try {
                // On overflow put writes nothing, so the old contents are copied intact. The new
                // size fits exactly, e.g. 79000 stored plus 2000 gives 81000.
                buffer.put(data, 0, length);
            } catch (BufferOverflowException ex) {
              //allocate a larger one holding the current and the new data
              ByteBuffer newbuffer = ByteBuffer.allocateDirect((buffer.position() + length) > MINIMUM_BUFFER_SIZE ? buffer.position() + length : MINIMUM_BUFFER_SIZE);
              //prepare buffer for reading
              buffer.flip();
              //copy it to the new buffer
              newbuffer.put(buffer);
              //add new data
              newbuffer.put(data, 0, length);
              buffer = newbuffer;
            }
          }
    }

    /**
     * Drops the first nbytes and moves the rest to the front, e.g. 100 stored, discard 30, leaves
     * 70 at position 70. nbytes must not exceed the stored count.
     */
    public synchronized void discardData(int nbytes) {
        //prepare buffer for reading
        buffer.limit(buffer.position());
        buffer.position(nbytes);
        //save the rest of the data
        buffer.compact();
    }

    /**
     * Returns the live buffer, whose position equals the stored byte count. Null before the first
     * addData.
     */
    public synchronized ByteBuffer getData() {
        return buffer;
    }
    
    /**
     * Only affects buffers allocated or grown after this call.
     */
    public void setSDKVersion (int version) {

        if(version < 8)
            MINIMUM_BUFFER_SIZE = 20000;

        if(version < 13)
            MINIMUM_BUFFER_SIZE = 30000;
        else
            MINIMUM_BUFFER_SIZE = 60000;
        
    }

    public void setMessage (Message msg) {
        message = msg;
    }
    
    public Message getMessage () {
        return message;
    }

    public synchronized void resetData() {

        // Drops all stored bytes but keeps the capacity.
        buffer.clear();
    }
    
    public synchronized void clearBuffer() {

        this.resetData();
    }
}
