/*
 * Holds an event-log search result: a count plus date and log texts in SparseArrays keyed by int.
 */
package com.melsalix.httpapi;

import android.util.SparseArray;

public class NfApiSearchEventlogModel extends NfApiModel{

    public int result_count  ;
    public SparseArray<String> dates;
    public SparseArray<String> logs;

}
