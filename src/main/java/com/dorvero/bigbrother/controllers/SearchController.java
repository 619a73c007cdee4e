/*
 * Builds search requests for the device's CGI endpoint under the "search." api prefix and returns
 * the map from the inherited getResponse. The timeline search sends a start time, a resolution, a
 * count and a channel-split flag. The event log search sends one value for each event category, a
 * time range and a sort value.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SearchController extends BaseController {
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=search.";
	
	
	/**
	 * For example, start_time=1000, resolution=60, count=24 and split_channel=0 give
	 * "...api=search.timeline&start_time=1000&resolution=60&count=24&split_channel=0".
	 */
	public Map<String, String> searchTimeLine(String ip, int port, String username, String password, long start_time, int resolution, int count, int split_channel) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("&start_time=" + start_time);
		buffer.append("&resolution=" + resolution);
		buffer.append("&count=" + count);
		buffer.append("&split_channel=" + split_channel);
		
		String path = defaultPath + "timeline" + buffer.toString();
		return getResponse(ip, port, path, username, password);
	}
	
	/**
	 * The twelve parameters are appended in a fixed order. Each end of the time range goes as two
	 * keys, a long time value and a separate msec int. The event category ints are sent as given,
	 * with no check.
	 */
	public Map<String, String> searchEventLog(String ip, int port, String username, String password, int alarmEvent, int motionEvent, int recordEvent, int setupEvent, 
			int smartEvent, int systemEvent, int vlossEvent, long startTime, int startTimeMsec, long endTime, int endTimeMsec, int logSort) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("&alarmvent=" + alarmEvent);
		buffer.append("&motionevent=" + motionEvent);
		buffer.append("&recordevent=" + recordEvent);
		buffer.append("&setupevent=" + setupEvent);
		buffer.append("&smartevent=" + smartEvent);
		buffer.append("&systemevent=" + systemEvent);
		buffer.append("&vlossevent=" + vlossEvent);
		buffer.append("&start_time=" + startTime);
		buffer.append("&start_time_msec=" + startTimeMsec);
		buffer.append("&end_time=" + endTime);
		buffer.append("&end_time_msec=" + endTimeMsec);
		buffer.append("&logsort=" + logSort);
		
		String path = defaultPath + "eventlog" + buffer.toString();
		return getResponse(ip, port, path, username, password);
	}

}
