/*
 * Forwards every TransportListener callback to a wrapped listener and catches any Throwable,
 * Errors included. A failure in a normal callback is passed to this class's error(source, t),
 * which hands it to the wrapped listener. The two error methods print their own failures instead
 * of passing them on, so a throwing error handler cannot loop. A null wrapped listener turns every
 * callback into a no-op.
 */
package com.melsalix.stream.net;

import com.melsalix.stream.rtsp.Message;

/**
 * Keeps a reader thread alive: whatever the wrapped listener throws is handed to its error().
 */
public class SafeTransportListener implements TransportListener {

    private final TransportListener listener;

    public SafeTransportListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void connected(Transport source) {
        try {
            if (listener != null) listener.connected(source);
        } catch (Throwable t) {
            // If the wrapped error() then throws as well, that error() catches it and only prints
            // it.
            error(source, t);
        }
    }

    @Override
    public void dataSent(Transport source) {
        try {
            if (listener != null) listener.dataSent(source);
        } catch (Throwable t) {
            error(source, t);
        }
    }

    @Override
    public void dataReceived(Transport source, byte[] b, int n) {
        try {
            if (listener != null) listener.dataReceived(source, b, n);
        } catch (Throwable t) {
            error(source, t);
        }
    }

    @Override
    public void remoteDisconnection(Transport source) {
        try {
            if (listener != null) listener.remoteDisconnection(source);
        } catch (Throwable t) {
            error(source, t);
        }
    }

    @Override
    public void EOFreceived(Transport source, String message) {
        try {
            if (listener != null) listener.EOFreceived(source, message);
        } catch (Throwable t) {
            error(source, t);
        }
    }

    @Override
    public void error(Transport source, Throwable error) {
        try {
            if (listener != null) listener.error(source, error);
        } catch (Throwable t) {
            // Last resort: the trace goes to standard error and nothing is rethrown.
            t.printStackTrace();
        }
    }

    @Override
    public void error(Transport source, Message message, Throwable error) {
        try {
            if (listener != null) listener.error(source, message, error);
        } catch (Throwable t) {
            // Not passed to the two-argument error(); it is only printed, like the other handler's
            // failure.
            t.printStackTrace();
        }
    }
}
