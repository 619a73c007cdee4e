/*
 * A plain data holder with only public fields and an empty constructor, so every field stays zero
 * or null until a caller assigns it.
 */
package com.melsalix.nviewer.Model;

public class EventModel {
	
	public int chennel;
	public int height;
	public int width;
	public float accuracy;
	public float X1;
	public float Y1;
	public float X2;
	public float Y2;
	public String eventKeyword;
	public long eventTimeStampsec;
	public long eventTimeStampmesc;
	public int logId;
	
	public EventModel (){
		
	}	
	


}
