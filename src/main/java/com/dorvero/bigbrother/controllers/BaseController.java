/*
 * Fetches a resource through the shared HTTP helper and turns the body into a string map,
 * splitting each line at its first '='. On a 200 response with a body, script URLs (ending ".js")
 * lose two characters on each side of the value, and other bodies are URL-decoded as UTF-8 first.
 * Otherwise only the helper's last status code and message are stored. Read failures are printed
 * and the partly filled map is returned.
 */
package com.dorvero.bigbrother.controllers;

import com.melsalix.utils.CHttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BaseController {
	private CHttpUtil mCHttpUtil = null;
	
	public BaseController(){
		mCHttpUtil = CHttpUtil.getInstance();
	}
	
	/**
	 * Synchronized so that one call's download and its reads of the helper's last code and message
	 * are not interleaved with another call on this controller.
	 */
	public synchronized Map<String,String> getResponse(String ip , int port , String url , String postStr,String method){
		Map<String,String> keyValueMap = new HashMap<String,String>();
		try {	
			boolean isJs = false;
			if(url.endsWith(".js")){
				isJs=true;
			}
			String html = mCHttpUtil.DownloadHtml(ip,port,url,postStr,method);
			if(html == null){
				keyValueMap.put("response_status_code", mCHttpUtil.getLastResponseCode()+"");
				keyValueMap.put("response_status", mCHttpUtil.getLastResponseMessage());
			}
			if(html != null && mCHttpUtil.getLastResponseCode() ==HttpURLConnection.HTTP_OK){
				keyValueMap.put("response_status_code", HttpURLConnection.HTTP_OK+"");
				keyValueMap.put("response_status", HttpURLConnection.HTTP_OK+"");
				BufferedReader bf = new BufferedReader(new StringReader(html));
				String line; 
				while((line = bf.readLine()) != null){
					line.substring(line.indexOf("=")+1,line.length());
					if(isJs){
						// script values are quoted and followed by a terminator, so strip two chars on each side
						if(line.indexOf("=") < 0 || line.indexOf("=")+2 > line.length()-2){
							continue;
						}
						String key = line.substring(0, line.indexOf("="));
						// For the line a="x"; the '=' is at 1 and the length is 6, so the value is
						// substring(3, 4), that is x, under key a.
						String value = line.substring(line.indexOf("=")+2, line.length()-2);
						keyValueMap.put(key,value);
					}else{
						   // Decoding runs before the split, so an encoded '=' in a key becomes
						   // the split point.
						   line =	URLDecoder.decode(line, "utf-8");
						   // Splits at the first '='; a line without '=' is skipped.
						   if(line.indexOf("=") < 0){
							   continue;
						   }
						   String key = line.substring(0, line.indexOf("="));
						   String value = line.substring(line.indexOf("=")+1, line.length());
						keyValueMap.put(key,value);
					}
				}
			}else{
				// This branch also runs when html is null, putting the same status entries as above.
				keyValueMap.put("response_status_code", mCHttpUtil.getLastResponseCode()+"");
				keyValueMap.put("response_status", mCHttpUtil.getLastResponseMessage());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();				
		}
		return keyValueMap;
	}
}
