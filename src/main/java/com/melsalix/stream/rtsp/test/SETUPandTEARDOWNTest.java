/*
 * A command-line RTSP walk-through driven entirely by reply callbacks. The constructor sends
 * OPTIONS, and each 200 reply then picks the next request. The SDP control values gathered by
 * mediaDescriptor choose the track to set up. A refused reply, the TEARDOWN reply or the end of
 * the stream closes the transport, which lets awaitEnd return.
 */
package com.melsalix.stream.rtsp.test;

import com.melsalix.stream.net.PlainTCP;
import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.RtspClientListener;
import com.melsalix.stream.rtsp.client.DvrRtspClient;
import com.melsalix.stream.rtsp.client.ItxRtspClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Arguments: rtsp URI, user, password, and "cam" for a camera (else a recorder). Goes OPTIONS,
 * DESCRIBE (again with Digest after a 401), SETUP of the first media track, then sessionSet, which
 * here tears the session down; subclasses play instead.
 */
public class SETUPandTEARDOWNTest implements RtspClientListener {

    boolean isDVR;
    private final URI uri;
    private final RtspClient client;
    private final List<String> controls = new ArrayList<String>();

    protected SETUPandTEARDOWNTest(String[] args) throws Exception {
        uri = new URI(args[0]);
        String user = args.length > 1 ? args[1] : null;
        String password = args.length > 2 ? args[2] : null;
        // No fourth argument, or any value other than "cam", selects the recorder client.
        isDVR = args.length < 4 || !args[3].equals("cam");

        client = isDVR ? new DvrRtspClient(user, password) : new ItxRtspClient(user, password);
        client.setTransport(new PlainTCP());
        client.setClientListener(this);
        client.options(uri.toString(), uri);
    }

    /** For main: the reader thread is a daemon, so the program waits here until the session's connection is closed. */
    protected void awaitEnd() throws InterruptedException {
        while (client.getTransport().isConnected()) Thread.sleep(100);
    }

    @Override
    public void response(RtspClient client, Request request, Response response) {
        try {
            // DESCRIBE is retried until the client's auth mode reaches AUTH_END; after that a 401
            // falls to the non-200 branch and disconnects.
            if (response.getStatusCode() == 401 && request.getMethod() == Request.Method.DESCRIBE && client.getAuthMode() != RTSPRequest.AUTH_MODE.AUTH_END) {
                client.describe(uri);
            } else if (response.getStatusCode() != 200) {
                client.getTransport().disconnect(); // refused: the tool ends
            } else {
                switch (request.getMethod()) {
                case OPTIONS:
                    client.describe(uri);
                    break;
                case DESCRIBE:
                    // controls is already filled, because the request's handleResponse gives the
                    // SDP to mediaDescriptor before this callback runs. The session-level "*" is
                    // not a track, so the first remaining control is removed and set up, and with
                    // none left nothing more is sent.
                    controls.remove("*");
                    if (!controls.isEmpty()) client.setup(uri, controls.remove(0));
                    break;
                case SETUP:
                    // sessionSet is the subclass hook; here it tears down, and the TEARDOWN reply
                    // then disconnects.
                    sessionSet(client);
                    break;
                case TEARDOWN:
                    client.getTransport().disconnect();
                    break;
                default:
                }
            }
        } catch (IOException e) {
            // A failed send is only reported, and no further request follows.
            generalError(client, e);
        }
    }

    protected void sessionSet(RtspClient client) throws IOException {
        client.teardown();
    }

    /** Keeps the SDP's "a=control:" values. */
    @Override
    public void mediaDescriptor(RtspClient client, String descriptor) {
        controls.clear();
        // Lines split on CRLF only, so "a=control:trackID=1" gives "trackID=1", while an SDP with
        // bare LF line ends stays one line.
        for (String line : descriptor.split("\r\n")) {
            if (line.startsWith("a=control:")) controls.add(line.substring("a=control:".length()));
        }
    }

    @Override
    public void generalError(RtspClient client, Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void requestFailed(RtspClient client, Request request, Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void EOFreceived(RtspClient client, String message) {
        // Closing the transport here also ends the wait in awaitEnd.
        client.getTransport().disconnect();
    }
}
