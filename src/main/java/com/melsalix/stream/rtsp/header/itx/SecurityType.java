package com.melsalix.stream.rtsp.header.itx;

import com.melsalix.stream.rtsp.header.Header;

/**
 * The RTSP Security-Type header.
 */
public class SecurityType extends Header {
    
    /** The header name. */
    public static final String NAME = "Security-Type";
    
    /** Default constructor. */
    public SecurityType() {
        super(NAME);
    }
    
    /**
     * Constructs a new header.
     * @param type  the header name.
     */
    public SecurityType(String type) {
        // The argument becomes the header name, so this form makes a header other than
        // Security-Type.
        super(type);
    }
    
}
