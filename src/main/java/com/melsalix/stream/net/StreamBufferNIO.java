package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;

import java.lang.ref.SoftReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Like StreamBuffer, but reaches its buffer through a soft reference. A cleared reference means a
 * fresh buffer on the next add.
 */
public class StreamBufferNIO {

    /**
     * Per instance, so each instance writes its own field. While the field points to a buffer, that
     * buffer stays strongly reachable.
     */
    private ByteBuffer buffer;
    private SoftReference<ByteBuffer>   bufferRef   = null;
    int MINIMUM_BUFFER_SIZE = 30000;
    private Message message;

    public StreamBufferNIO() {}
    
    public synchronized void addData(byte[] data, int length) {
                            
        // Allocates when nothing was stored yet or the referent was cleared. Any earlier data is
        // then lost silently.
        if ( bufferRef == null ||( bufferRef!= null && bufferRef.get() == null)) {
            //allocate a new one
            buffer = ByteBuffer.allocateDirect(length > MINIMUM_BUFFER_SIZE ? length : MINIMUM_BUFFER_SIZE);
            bufferRef = new SoftReference<ByteBuffer>(buffer);
            //put data
            buffer.put(data, 0, length);
        } else {
                
                // Reloads the referent into the field.
                buffer = bufferRef.get();
            
                 try {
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
                   bufferRef = new SoftReference<ByteBuffer>(newbuffer);
                   buffer = newbuffer;
                   // Asks the VM to collect the replaced direct buffer. The VM may ignore the
                   // request.
                   System.gc(); // Call System.gc()
                }
        }
    }
    /**
     * Needs a prior addData, because bufferRef starts null.
     */
    public synchronized void discardData(int nbytes) {

        buffer = bufferRef.get();
        //prepare buffer for reading
        buffer.limit(buffer.position());
        buffer.position(nbytes);
        //save the rest of the data
        buffer.compact();
    }

    public synchronized ByteBuffer getData() {
        
        // May return null if nothing was added yet or the buffer was reclaimed.
        return bufferRef == null ? null : bufferRef.get();
    }
    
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

        // Needs a prior addData, because bufferRef starts null.
        buffer = bufferRef.get();

        buffer.clear();
    }
    
    public synchronized void clearBuffer() {

        this.resetData();
    }
}
