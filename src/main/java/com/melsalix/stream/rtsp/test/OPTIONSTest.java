/*
 * Sends one RTSP OPTIONS request over plain TCP and returns once any reply arrives. The
 * constructor registers itself as listener, sends the request, then polls the transport every 100
 * ms. response() disconnects the transport, which ends that loop. The target URI comes from the
 * rtsp.uri system property, or from a built-in default.
 */
package com.melsalix.stream.rtsp.test;

import com.melsalix.stream.net.PlainTCP;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.RtspClientListener;
import com.melsalix.stream.rtsp.client.DvrRtspClient;

import java.net.URI;

public class OPTIONSTest implements RtspClientListener {

    public static void main(final String[] args) throws Throwable {
        new OPTIONSTest();
    }

    private OPTIONSTest() throws Exception {
        final DvrRtspClient client = new DvrRtspClient();

        client.setTransport(new PlainTCP());

        // Registered before options() so that the response callback, which ends the wait, reaches
        // this object.
        client.setClientListener(this);

        // The request is sent from the constructor, which then waits until the reply closes the connection.
        client.options("*", new URI(System.getProperty("rtsp.uri", "rtsp://192.168.120.205:5554/live/main")));
        while (client.getTransport().isConnected()) Thread.sleep(100);
    }

    @Override
    public void generalError(final RtspClient client, final Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void mediaDescriptor(final RtspClient client, final String mediaDescriptor) {
    }

    @Override
    public void EOFreceived(final RtspClient client, final String url) {
    }

    @Override
    public void response(final RtspClient client, final Request request, final Response response) {
        // Disconnecting on every response, whatever its status code, is what makes isConnected()
        // false and lets the constructor return.
        client.getTransport().disconnect();
    }

    @Override
    public void requestFailed(final RtspClient client, final Request request, final Throwable cause) {
    }
}
