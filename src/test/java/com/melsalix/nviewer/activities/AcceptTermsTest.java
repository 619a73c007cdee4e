package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AcceptTermsTest {

	/** Logs in from the list; the terms screen must come up after that first cloud login. */
	private static AcceptTermsActivity termsAfterFirstLogin(String id) throws Exception {
		Cloud.server().addUser(id, "terms123", id + "@example.com");
		ConnectionListActivity list = Cloud.loginFromList(id, "terms123").get();
		Intent terms = null;
		for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; )
			if (AcceptTermsActivity.class.getName().equals(i.getComponent().getClassName())) terms = i;
		assertTrue(terms != null);
		return Robolectric.buildActivity(AcceptTermsActivity.class, terms).setup().get();
	}

	@Test
	public void acceptingNeedsTheBoxAndKeepsAcceptagree() throws Exception {
		AcceptTermsActivity a = termsAfterFirstLogin("terms1");
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.signupwarningagree), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertTrue(a.getSharedPreferences("Acceptagree", Context.MODE_PRIVATE).getBoolean("Acceptagree", false));
	}

	@Test
	public void decliningDeletesThePushTokenAndLogsOut() throws Exception {
		CloudServer cloud = Cloud.server();
		AcceptTermsActivity a = termsAfterFirstLogin("terms2");
		assertEquals(1, cloud.pushTokens("terms2").size());
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		a.findViewById(R.id.btn_close).performClick();
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.accept_alert), shadowOf(warn).getMessage().toString());
		warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.await(a::isFinishing));
		assertEquals(0, cloud.pushTokens("terms2").size());
		SharedPreferences prefs = a.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("X-AUTH-TOKEN"));
		assertFalse(prefs.contains("SequriID"));
		assertFalse(a.getSharedPreferences("Acceptagree", Context.MODE_PRIVATE).getBoolean("Acceptagree", false));
	}
}
