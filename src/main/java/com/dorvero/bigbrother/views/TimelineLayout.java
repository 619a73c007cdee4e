/*
 * Builds a table with one row per channel at construction time. Each row holds a channel label
 * image and a status image. The inner table starts with a blank spacer row. The number of rows
 * comes from ITX.infoDVRChannel as it is when the layout is created.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;

public class TimelineLayout extends TableLayout {
	private ImageView[] mChannel;
	/**
	 * This field is static, so each new TimelineLayout replaces it with its own status views. Any
	 * code in the process can reach the views of the instance created most recently.
	 */
	public static ImageView[] mStatus;
	
	
	public TimelineLayout(Context context) {
		super(context);
		initTimelineLayout(context);
	}
	
	public TimelineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTimelineLayout(context);
	}
	
	private void initTimelineLayout(Context context) {
		TableLayout background = new TableLayout(context);
		TableLayout.LayoutParams bLayout = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f);
		bLayout.setMargins(5, 0, 5, 0);
		background.setLayoutParams(bLayout);
		// Column 1 holds the status image, and it stretches to take the remaining width.
		background.setColumnStretchable(1, true);
		
		TableRow blank = new TableRow(context);
		blank.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The empty row only adds a 7-pixel gap above the channel rows.
		blank.setPadding(0, 7, 0, 0);
		background.addView(blank);
		
		mChannel = new ImageView[ITX.infoDVRChannel];
		// Both arrays are sized once here. A later change to ITX.infoDVRChannel does not resize
		// them.
		mStatus = new ImageView[ITX.infoDVRChannel];
		
		for(int i = 0; i < ITX.infoDVRChannel; i++) {
			TableRow row = new TableRow(context);
			row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			String drawPath = "";
			// Channel numbers are padded to two digits: i=0 gives "search_timeline_ch01" and i=9
			// gives "search_timeline_ch10".
			if(i < 9)
				drawPath = "search_timeline_ch0"+(i+1);
			else
				drawPath = "search_timeline_ch"+(i+1);
			// getIdentifier returns 0 when no drawable has that name.
			int drawId = context.getResources().getIdentifier(drawPath, "drawable", context.getPackageName());
			
			
			mChannel[i] = new ImageView(context);
			mChannel[i].setImageResource(drawId);
			mChannel[i].setPadding(0, 0, 5, 1);
			
			mStatus[i] = new ImageView(context);
			mStatus[i].setBackgroundResource(R.drawable.search_timeline_status_0);
			mStatus[i].setPadding(0, 0, 0, 1);
			
			row.addView(mChannel[i]);
			row.addView(mStatus[i]);
			
			background.addView(row);
		}
		
		addView(background);
	}
	
	/**
	 * Only delegates to TableLayout, so it draws nothing extra.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
