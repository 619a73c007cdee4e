/*
 * Binds each LogItem in the list to four text views in a row layout inflated from resId. It keeps
 * its own reference to the same list it passes to ArrayAdapter, and getView reads items from that
 * reference.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.LogItem;
import com.melsalix.nviewer.R;

import java.util.ArrayList;

public class LogListAdapter extends ArrayAdapter<LogItem> {
	private Context context;
	private int resId;
	private ArrayList<LogItem> logList;
	
	public LogListAdapter(Context context, int resId, ArrayList<LogItem> list) {
		super(context, resId, list);
		this.logList = list;
		this.context = context;
		this.resId = resId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused, and a new layout is inflated only when none is offered.
		View view = convertView;
		
		if(view == null) {
			LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout params on the root of the XML layout are not applied.
			view = inflator.inflate(resId, null);
		}
		
		LogItem log = logList.get(position);
		// When the item is null, a recycled view keeps the text of whatever row it last showed.
		if(log != null) {
			TextView item_no = (TextView)view.findViewById(R.id.log_view_log_no);
			TextView item_ch = (TextView)view.findViewById(R.id.log_view_log_ch);
			TextView item_datetime = (TextView)view.findViewById(R.id.log_view_log_datetime);
			TextView item_data = (TextView)view.findViewById(R.id.log_view_log_data);
			
			// Each view is null-checked, so a layout without one of these ids still binds the
			// rest. The number goes through String.valueOf because setText(int) would treat it as
			// a resource id.
			if(item_no != null)
				item_no.setText(String.valueOf(log.getNo()));
			
			if(item_ch != null)
				item_ch.setText(log.getCh());
			
			if(item_datetime != null)
				item_datetime.setText(log.getDateTime());
			
			if(item_data != null)
				item_data.setText(log.getLogData());
		}
		
		return view;
	}
}
