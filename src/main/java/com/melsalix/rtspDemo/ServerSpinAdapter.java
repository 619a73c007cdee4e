/*
 * Renders a spinner of Server entries as plain TextViews, both in the closed view and in the
 * drop-down list. Each label is tinted green for cameras and blue otherwise. Its text is the type,
 * an optional description and the URI, joined by dashes.
 */
package com.melsalix.rtspDemo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ServerSpinAdapter extends ArrayAdapter<Server> {
	private Context context; 
 /**
  * The same list given to the superclass, so positions index into it directly.
  */
 private List<Server> servers;
 public ServerSpinAdapter(Context context, int textViewResourceId,
   List<Server> servers) {
  super(context, textViewResourceId, servers);
  this.context = context;
  this.servers = servers;
 }
 
 public View getDropDownView(int position, View convertView, ViewGroup parent) {

  // A new TextView is built on each call and convertView is ignored, so no row state carries over
  // between positions.
  TextView label = new TextView(context);
  label.setBackgroundColor(servers.get(position).isCam() ? Color.GREEN : Color.BLUE);      
  StringBuilder sb = new StringBuilder();
  sb.append(servers.get(position).isCam() ? "Cam" : "N/DVR");
  sb.append("-");
  // Null or empty descriptions are left out. For example, a camera with URI u shows "Cam-u", and a
  // recorder with description Lobby shows "N/DVR-Lobby-u".
  if ( servers.get(position).getDesc() != null && servers.get(position).getDesc().length() > 0) {
	  sb.append(servers.get(position).getDesc());
	  sb.append("-");
  }
  sb.append(servers.get(position).getUri());
  label.setText(sb);
  return label;
 }
 
 /**
  * Builds the collapsed spinner view with the same text and color as the drop-down rows.
  */
 public View getView(int position, View convertView, ViewGroup parent) {

  // A dynamic TextView is created for each spinner item
  TextView label = new TextView(context);
  label.setBackgroundColor(servers.get(position).isCam() ? Color.GREEN : Color.BLUE);      
  StringBuilder sb = new StringBuilder();
  sb.append(servers.get(position).isCam() ? "Cam" : "N/DVR");
  sb.append("-");
  if ( servers.get(position).getDesc() != null && servers.get(position).getDesc().length() > 0) {
	  sb.append(servers.get(position).getDesc());
	  sb.append("-");
  }
  sb.append(servers.get(position).getUri());
  label.setText(sb);

  return label;
 }

}
