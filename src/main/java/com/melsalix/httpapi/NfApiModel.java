package com.melsalix.httpapi;

/**
 * Base of every reply model, so callers can check return_code before reading the other fields.
 */
public class NfApiModel {

    /**
     * Return code and message reported by the server
     */
    public String return_code = "0x00000000";
    public String return_message = "WEBSVR_ERR_RET_SUCCESS";
}
