package com.dorvero.bigbrother.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.connection.Connection;
import com.torbezo.pdc.Pdc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectControllerPdcTest {

	@Test
	public void relayCarriesHttpAndRtspToTheDevice() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		System.setProperty("pdc.device.http.port", "" + dev.httpPort());
		System.setProperty("pdc.device.rtsp.port", "" + dev.rtspPort());
		Context ctx = RuntimeEnvironment.getApplication();
		byte[] id = "user@example.com".getBytes(StandardCharsets.UTF_8);
		ctx.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("SequriID", Arrays.toString(ITX.GseedEncrypte(id, id.length))).commit();
		ConnectController cc = new ConnectController(ctx);
		try {
			Connection c = cc.setConnectionForSequrinet(1, "00:11:A5:C3:D2:E1", "dvr", "admin", "1234", 0, 0, "", Pdc.eNT_RELAY);
			assertEquals("127.0.0.1", c.getHost());
			assertEquals(Pdc.eNT_NONE, Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE));
			HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + c.getHttpPort() + "/info/info.js").openConnection();
			assertEquals(401, h.getResponseCode());	// the device's Digest challenge
			assertEquals(Pdc.eNT_RELAY, Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE));
			try (Socket s = new Socket("127.0.0.1", c.getRtspPort())) {
				s.getOutputStream().write("OPTIONS rtsp://127.0.0.1/ RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				byte[] b = new byte[15];
				InputStream in = s.getInputStream();
				for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
				assertEquals("RTSP/1.0 200 OK", new String(b, StandardCharsets.US_ASCII));
			}
			dev.stop();	// the device is gone: the proxy does not start
			assertNull(cc.setConnectionForSequrinet(1, "00:11:A5:C3:D2:E1", "dvr", "admin", "1234", 0, 0, "", Pdc.eNT_BOTH));
			assertTrue(cc.mHandle < 0);
		} finally {
			cc.pdc_finalize();
			dev.stop();
			System.clearProperty("pdc.device.http.port");
			System.clearProperty("pdc.device.rtsp.port");
		}
	}
}
