/*
 * Checks that DBAdapter.addConnection stores the user id and password encoded and that
 * ITX.DecryptBynaryToString returns the original text. It also checks that the decoder passes
 * empty and plain strings through unchanged.
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melsalix.nviewer.connection.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class ITXCredentialTest {

	@Test
	public void storedCredentialComesBack() {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		long row = db.addConnection("dvr", "127.0.0.1", 80, 554, "admin", "a longer pass phrase!", 1, "", "", 0);
		Cursor c = db.fetchConnection(row);
		String storedId = c.getString(c.getColumnIndexOrThrow("user_id"));
		// The stored id must differ from the text given, so the column does not hold it as plain
		// text.
		assertNotEquals("admin", storedId);
		assertEquals("admin", ITX.DecryptBynaryToString(storedId));
		assertEquals("a longer pass phrase!", ITX.DecryptBynaryToString(c.getString(c.getColumnIndexOrThrow("user_pw"))));
		c.close();
	}

	@Test
	public void emptyAndPlainTextPassThrough() {
		assertEquals("", ITX.DecryptBynaryToString(""));
		assertEquals("1", ITX.DecryptBynaryToString("1"));
		assertEquals("null", ITX.DecryptBynaryToString("null"));
		// An empty array encoded and then formatted by Arrays.toString, the form the preferences
		// store, must still decode to an empty string.
		assertEquals("", ITX.DecryptBynaryToString(Arrays.toString(ITX.GseedEncrypte(new byte[0], 0))));
	}
}
