package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SequrinetReloginTest {
	private static String token;

	/** Logs in from the list with one pushed event, lets the cloud end the session, opens the notification centre. */
	private static SequrinetPushNotificationCenterActivity centreAfterExpiry(String id, String newPassword) throws Exception {
		CloudServer cloud = Cloud.server();
		cloud.addUser(id, "first123", id + "@example.com");
		JsonObject d = new JsonObject();
		d.addProperty("camName", "gate");
		d.addProperty("camMacAddress", "001122334455");
		cloud.addDevice(id, d);
		cloud.addPush(id, "001122334455", "{\"type\":\"log14\",\"unixtimestamp\":\"1700000000\",\"params\":[0],\"datestr\":\"2023-11-14 22:13:20\"}",
				"{\"loc-key\":\"log14\",\"body\":\"Alarm\"}");
		ConnectionListActivity list = Cloud.loginFromList(id, "first123").get();
		token = list.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("X-AUTH-TOKEN", "");
		cloud.expireTokens();
		cloud.addUser(id, newPassword, id + "@example.com");
		shadowOf(list).clearNextStartedActivities();
		Cloud.tap(list.findViewById(R.id.btn_notificationcenter));
		Intent next = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class, next).setup().get();
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheListComes() throws Exception {
		SequrinetPushNotificationCenterActivity c = centreAfterExpiry("relog1", "first123");
		CloudServer cloud = Cloud.server();
		assertTrue(Cloud.await(() -> cloud.loginAttempts("relog1") == 2));
		SharedPreferences prefs = c.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		ListView lv = (ListView) c.findViewById(R.id.noticenter_listview);
		assertTrue(Cloud.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
		assertNotEquals(token, prefs.getString("X-AUTH-TOKEN", ""));
	}

	@Test
	public void aRefusedReloginAfterItsRetriesDropsTheLoginButThePassword() throws Exception {
		SequrinetPushNotificationCenterActivity c = centreAfterExpiry("relog2", "changed9");	// changed on another phone
		assertTrue(Cloud.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& c.getString(R.string.logoutnetworkerror).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertEquals(c.getString(R.string.ipex_login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1 + 3, Cloud.server().loginAttempts("relog2"));	// the first login, then the refused one and its two retries
		SharedPreferences prefs = c.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("X-AUTH-TOKEN"));
		assertFalse(prefs.contains("SequriID"));
		assertTrue(prefs.contains("SequriPW"));
		AlertDialog out = ShadowAlertDialog.getLatestAlertDialog();
		out.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.await(c::isFinishing));
	}
}
