/*
 * Holds a timeline search result: a count and an array of RTRes strings, 0 and null until
 * assigned.
 */
package com.melsalix.httpapi;

public class NfApiSearchTimelineModel extends NfApiModel {

    public int tl_count;
    public String[] RTRes;
}
