package com.melsalix.stream.net;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.Test;

public class PlainTCPNIOTest {

	@Test
	public void isConnectedWhenConnectReturns() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PlainTCPNIO transport = new PlainTCPNIO();
			transport.connect(new URI("rtsp://127.0.0.1:" + server.getLocalPort()));
			assertTrue(transport.isConnected());
			transport.disconnect();
		}
	}
}
