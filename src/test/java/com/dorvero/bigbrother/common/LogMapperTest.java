/*
 * Checks that LogMapper gives each of the codes 20 to 23, under 12 and 0, its own record-setup
 * label, with the user name appended after a colon.
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogMapperTest {

	@Test
	public void eachRecordSetupChangeHasItsOwnLabel() {
		assertEquals("RECORD SETUP CHANGED : MOTION RECORD PARAMETER : admin", new LogMapper("12", "0", "20", "admin").getLogData());
		assertEquals("RECORD SETUP CHANGED : MOTION RECORD SCHEDULE : admin", new LogMapper("12", "0", "21", "admin").getLogData());
		assertEquals("RECORD SETUP CHANGED : NETWORK STREAMING PARAMETER : admin", new LogMapper("12", "0", "22", "admin").getLogData());
		assertEquals("RECORD SETUP CHANGED : NETWORK STREAMING SCHEDULE : admin", new LogMapper("12", "0", "23", "admin").getLogData());
	}
}
