/*
 * Binds a JSONArray of push-notification records to list rows showing camera name, event icon,
 * channel, time and message. Each record carries its message and alert as JSON strings that
 * getView parses again on every bind. The message body picks the icon, channel and time, and the
 * alert's loc-key picks a localized string resource whose placeholders are filled from the body's
 * params. Row views are reused through ViewHolder tags.
 */
package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.view.ConvertLogChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterAdapter extends BaseAdapter{
	
    public Drawable img = null;
    private LayoutInflater layout_inflater;
    private JSONArray arr;
    Context context;
	public NotificationCenterAdapter( Context c, JSONArray arr ){
        this.arr = arr;
        layout_inflater = LayoutInflater.from( c );
        this.context = c;
    }
	@Override
	public int getCount() {
		return this.arr.length();
	}

	@Override
	public Object getItem( int position ) {
		// Returns null when the position cannot be read from the array.
		Object obj = null;
		try {
			obj = this.arr.get( position );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId( int position ) {
		long id = 0;
		try {
			// The record's integer msgIdx becomes the row id, and the id stays 0 on a JSON error.
			id = Long.parseLong( Integer.toString( ( ( JSONObject )this.arr.get( position ) ).getInt( "msgIdx" ) ) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {

		final ViewHolder holder;
		// New rows are inflated once with their child views cached in a ViewHolder tag, and
		// recycled rows reuse those views, so each field below has to be set on every bind.
		if( convertView == null ) {
			convertView = layout_inflater.inflate( R.layout.notilistviewitem, parent, false );
			holder = new ViewHolder();
			holder.noticenter_servername= ( TextView ) convertView.findViewById( R.id.noticenter_servername );
			holder.eventicon = ( ImageView ) convertView.findViewById( R.id.eventicon );
			holder.eventmsg= ( TextView ) convertView.findViewById( R.id.eventmsg );
			holder.eventch= ( TextView ) convertView.findViewById( R.id.eventch );
			holder.eventtime= ( TextView ) convertView.findViewById( R.id.eventtime );
			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}
		
		try {
			JSONObject obj = ( JSONObject )this.arr.get( position );
			holder.noticenter_servername.setText( obj.getString( "camName" ) );
			JSONObject body = new JSONObject( obj.getString( "message" ) );
			//log14 : alarm , log15 : motion , log16 : video loss
			if( body.getString( "type" ).contains( "log14" ) ){
				holder.eventicon.setImageResource( R.drawable.push_noti_alarm );
			}else if( body.getString( "type" ).contains( "log15" ) ){
				holder.eventicon.setImageResource( R.drawable.push_noti_motion );
			}else if( body.getString( "type" ).contains( "log16" ) ){
				holder.eventicon.setImageResource( R.drawable.push_noti_video_loss );
			}else{
				holder.eventicon.setImageResource( R.drawable.push_noti_system );
			}
			int logChannel = 0;
				ConvertLogChannel logChannelHex = new ConvertLogChannel();
			logChannel = logChannelHex.getLogChannel( body );
			JSONArray params= body.getJSONArray( "params" );
			holder.eventch.setText( "CH"+logChannel );
			// The space in datestr becomes a line break, so a date and a time separated by one
			// space show on two lines.
			holder.eventtime.setText( body.getString( "datestr" ).replace( " ", "\n" ) );
			JSONObject alert = new JSONObject( obj.getString( "alert" ) );
			// customize the push and message translation
			String str2 = alert.getString( "loc-key" );
			Resources res = context.getResources();
			int resId = res.getIdentifier( str2 , "string", context.getPackageName() );
			// Only seven-character keys containing log that name a string resource are shown as that
			// string; others show the alert body as sent.
			if( str2.contains( "log" ) && str2.length() == 7 && resId != 0 ){
				String text = "";
				text = context.getString( resId );
				if( text.contains( "%s" ) || text.contains( "%d" ) ){
					// The split assumes each placeholder is two characters long. For the template
					// "A %s B %d C" with params [x, y], str_first is "A ", the rest becomes " B %d
					// C", str_middle is " B ", the tail is " C", and the result is "A x B y C".
					if( params.length() >= 1 && text.contains( "%" ) ){
						Object firstParam = params.get( 0 );
						String str_first = text.substring( 0, text.indexOf( "%" ) );
						text = text.substring( text.indexOf( "%" ) + 2 );
						if( params.length() >= 2 && text.contains( "%" ) ){
							String str_middle = text.substring( 0 , text.indexOf( "%" ) );
							text = text.substring( text.indexOf( "%" ) + 2 );
							text = str_first + firstParam.toString() + str_middle + params.getString( 1 ) + text;
						}else{
							// With fewer than two params or a single placeholder, the channel
							// number fills the first placeholder instead of params[0]: "Event %s"
							// on channel 3 becomes "Event 3", and any later placeholder stays in
							// the text.
							text = str_first + logChannel + text;
						}
					}
				}
				holder.eventmsg.setText( text );
			} else {
				holder.eventmsg.setText( alert.getString( "body" ) );
			}

		} catch (JSONException e) {
			// On a JSON error the row keeps whatever was set before the failure, including text
			// left from a recycled row.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView noticenter_servername;
		ImageView  eventicon;
		TextView eventmsg;
		TextView eventch;
		TextView eventtime;
	}

}
