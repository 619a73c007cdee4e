/*
 * Turns a list of ServerInfo into rows of the connection list. Each row's views are found once,
 * when it is inflated, and kept in a ViewHolder tagged on the row, so recycled rows skip
 * findViewById. The adapter keeps the caller's list itself, so later changes to it show once the
 * adapter is told the data changed.
 */
package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.util.ArrayList;

/**
 * The connection list: one row per ServerInfo, in list order, showing the name, the last live
 * thumbnail and a Sequrinet mark. The item id is the row id of the connection.
 */
public class ServerListAdapter extends BaseAdapter {

	private LayoutInflater layout_inflater;
	private ArrayList<ServerInfo> list;

	public ServerListAdapter(Context c, ArrayList<ServerInfo> list) {
		this.list = list;
		layout_inflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the stored rowID rather than the position, so the id passed to click listeners
		// names the connection.
		return list.get(position).rowID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// Passing parent with false applies the parent's layout params without attaching the
			// row, as AdapterView requires.
			convertView = layout_inflater.inflate(R.layout.server_list_item, parent, false);
			holder = new ViewHolder();
			holder.preview = (ImageView) convertView.findViewById(R.id.server_list_preview);
			holder.name = (TextView) convertView.findViewById(R.id.server_list_name);
			holder.sequrinet = (TextView) convertView.findViewById(R.id.server_list_sequrinet);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ServerInfo info = list.get(position);
		holder.name.setText(info.servername);
		// A recycled row still shows the previous connection's thumbnail, so the icon must be set
		// again when there is none.
		if (info.preview != null) {
			holder.preview.setImageBitmap(info.preview);
		} else {
			holder.preview.setImageResource(R.drawable.icon);
		}
		// GONE takes the mark out of the layout instead of leaving an empty gap.
		holder.sequrinet.setVisibility(info.sequryLogo ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView preview;
		TextView name;
		TextView sequrinet;
	}
}
