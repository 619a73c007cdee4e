package com.melsalix.stream.rtsp.client;

import static org.junit.Assert.assertTrue;

import com.melsalix.stream.net.PlainTCP;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItxRtspClientTest {

	static String head(BufferedReader in) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
			b.append(line).append('\n');
		return b.toString();
	}

	@Test
	public void aSetupWithAnRtpPortAsksForUdpToThatPortPair() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			URI uri = new URI("rtsp://127.0.0.1:" + server.getLocalPort() + "/live");
			ItxRtspClient client = new ItxRtspClient("admin", "1234");
			client.setTransport(new PlainTCP());
			client.setup(uri, 5000);
			client.setup(uri, 6000, "track1");
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				String first = head(in), second = head(in);
				assertTrue(first, first.contains("Transport: RTP/AVP/UDP;unicast;client_port=5000-5001\n"));
				assertTrue(second, second.startsWith("SETUP " + uri + "/track1 ") && second.contains("Transport: RTP/AVP/UDP;unicast;client_port=6000-6001\n"));
			}
			client.getTransport().disconnect();
		}
	}
}
