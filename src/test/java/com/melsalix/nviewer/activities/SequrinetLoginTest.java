package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dorvero.bigbrother.common.ITX;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SequrinetLoginTest {

	@Test
	public void refusesAWrongPasswordThenLogsInSendsThePushTokenAndIntroLogsInAgain() throws Exception {
		CloudServer cloud = Cloud.server();
		cloud.addUser("login1", "secret12", "login1@example.com");
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		prefs.edit().putString("mobileToken", "fcm-token-1").commit();	// the token FCM gave this install earlier

		SequrinetLoginActivity a = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.sequrinet_id_edit)).setText("login1");
		((EditText) a.findViewById(R.id.sequrinet_pw_edit)).setText("wrong");
		Cloud.tap(a.findViewById(R.id.sequrinet_login_btn));
		String refused = a.getString(R.string.invalidlogininfo);
		assertTrue(Cloud.await(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("none", prefs.getString("X-AUTH-TOKEN", "none"));

		((EditText) a.findViewById(R.id.sequrinet_pw_edit)).setText("secret12");
		Cloud.tap(a.findViewById(R.id.sequrinet_login_btn));
		assertTrue(Cloud.await(a::isFinishing));
		assertEquals(200, shadowOf(a).getResultCode());
		String token = prefs.getString("X-AUTH-TOKEN", "none");
		assertNotEquals("none", token);
		assertTrue(prefs.getBoolean("SequriAutologin", false));
		assertNotEquals("login1", prefs.getString("SequriID", ""));
		assertEquals("login1", ITX.DecryptBynaryToString(prefs.getString("SequriID", "")));
		JsonObject sent = cloud.pushTokens("login1").get(0).getAsJsonObject();
		assertEquals("fcm-token-1", sent.get("deviceToken").getAsString());
		assertEquals(sent.get("tokenIdx").getAsInt(), prefs.getInt("mobileTokenIDX", -1));

		// Next start: Intro logs in with the saved, encrypted id and password, then opens the list.
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		assertTrue(Cloud.await(() -> shadowOf(intro).peekNextStartedActivity() != null));
		assertEquals(ConnectionListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertNotEquals(token, prefs.getString("X-AUTH-TOKEN", "none"));
		assertEquals(a.getString(R.string.ipex_logged_in), ShadowToast.getTextOfLatestToast());
	}
}
