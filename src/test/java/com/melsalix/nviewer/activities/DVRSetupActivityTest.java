/*
 * Tests DVRSetupActivity's two setup paths against a DeviceServer. With webra2 on, the WebView
 * loads the setup page once a session exists, and a request carrying its cookie proves the session
 * works. With webra2 off, the old page loads and an authority request runs, and a user without the
 * setup right gets a "No permission" dialog. Each test sets static ITX fields before building the
 * activity and resets some of them in finally.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class DVRSetupActivityTest {

	/** The WebView's request for its loaded URL, with the cookies CookieManager holds for it. */
	static String page(String url, int[] code) throws Exception {
		// Robolectric's WebView fetches nothing, so the page is fetched over real HTTP with
		// whatever cookie CookieManager holds for the URL.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		// With no cookie the request goes out without one, and the server decides the response
		// code.
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		code[0] = c.getResponseCode();
		// Only a 200 returns the body; any other code returns an empty string so the caller tries
		// again.
		return code[0] == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void webra2LoginGivesTheWebViewTheSessionForTheSetupPage() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			// Turns on webra2 in both the server and the app's static flag.
			dev.webra2 = true;
			ITX.infoSupportWebra2 = true;
			ITX.userName = "admin";
			ITX.userPass = "1234";
			Connection conn = new Connection(1, "dvr", "127.0.0.1", dev.httpPort(), dev.rtspPort(), "admin", "1234", 0, false, "00:11:22:33:44:55", -1, "m", "http");
			DVRSetupActivity a = Robolectric.buildActivity(DVRSetupActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), DVRSetupActivity.class).putExtra("conn", conn)).setup().get();
			WebView web = (WebView) a.findViewById(R.id.setup_webview);
			Stage.await(() -> shadowOf(web).getLastLoadedUrl() != null);	// loaded once the login's answer set the session
			String url = shadowOf(web).getLastLoadedUrl();
			// The WebView is given the camera-title setup route with no_frame.
			assertEquals("http://127.0.0.1:" + dev.httpPort() + "/#/setup/camera/title?no_frame", url);
			int[] code = {0};
			String body = "";
			// Tries at most 200 times until the page answers 200. Each try idles the looper 100 ms
			// and sleeps 100 ms, which is at most 20 s of real sleep in all.
			for (int i = 0; i < 200 && code[0] != 200; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(100);
				body = page(url, code);
			}
			assertEquals(200, code[0]);
			// The body must hold the first channel's title field, which shows that the session
			// cookie was accepted.
			assertTrue(body, body.contains("CH1 <input name=\"title0\" value=\"CAM1\">"));
		} finally {
			ITX.infoSupportWebra2 = false;
			dev.stop();
		}
	}

	@Test
	public void withoutWebra2TheAuthorityRequestLogsInAndTheOldSetupPageLoads() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			// Set before the activity is built and cleared in finally.
			ITX.modelName = "IPX_0400";
			Connection conn = new Connection(1, "dvr", "127.0.0.1", dev.httpPort(), dev.rtspPort(), "admin", "1234", 0, false, "00:11:22:33:44:55", -1, "m", "http");
			DVRSetupActivity a = Robolectric.buildActivity(DVRSetupActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), DVRSetupActivity.class).putExtra("conn", conn)).setup().get();
			// The old page is already loaded when setup returns, without waiting for the authority
			// answer.
			assertEquals("http://127.0.0.1:" + dev.httpPort() + "/html/setup_cam_title.htm?no_frame",
					shadowOf((WebView) a.findViewById(R.id.setup_webview)).getLastLoadedUrl());
			// httpInitJobs records the auth request, and the wait ends once its entry reads 1.
			Stage.within(20, () -> a.httpInitJobs.get("NfApiAuthRequest") == 1);
			assertEquals(1, (int) a.httpInitJobs.get("NfApiAuthRequest"));
			// The authority request reached the server as the connection's user.
			assertEquals("admin", dev.requests("get_setup.usr.usrauthority").get(0).user);
		} finally {
			ITX.modelName = "";
			ITX.loginGroup = null;
			dev.stop();
		}
	}

	@Test
	public void aManagerWithoutTheSetupRightIsRefused() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);	// a MANAGER may search but not set up
		try {
			ITX.modelName = "IPX_0400";
			Connection conn = new Connection(1, "dvr", "127.0.0.1", dev.httpPort(), dev.rtspPort(), "manager", "2222", 0, false, "00:11:22:33:44:55", -1, "m", "http");
			// The controller is not kept; only the dialog the activity shows is checked.
			Robolectric.buildActivity(DVRSetupActivity.class, new Intent(RuntimeEnvironment.getApplication(), DVRSetupActivity.class).putExtra("conn", conn)).setup();
			Stage.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// The title is read through the shadow, because AlertDialog itself has no getter for
			// it.
			assertEquals("No permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			ITX.modelName = "";
			ITX.loginGroup = null;
			dev.stop();
		}
	}
}
