/*
 * Sets the native Pdc library's log output and a log file on external storage, then initializes
 * it; getInstance builds a new wrapper on each call.
 */
package com.melsalix;

import android.os.Environment;

import com.torbezo.pdc.Pdc;

class PdcWrapper {
	final static String LOG_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/pdc.txt";

	private PdcWrapper() {
		Pdc.pdc_set_int(Pdc.ePIK_LOG_OUTPUT, 3);
		Pdc.pdc_set_string(Pdc.ePSK_LOG_FILE, LOG_FILE_PATH);
		Pdc.pdc_initialize();
	}

	public static PdcWrapper getInstance() {
		return new PdcWrapper();
	}
}
