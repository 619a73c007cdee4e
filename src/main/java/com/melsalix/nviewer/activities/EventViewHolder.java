/*
 * Caches the views of one event list row in a RecyclerView holder, so a bound adapter can set the
 * date, object, channel and confidence text and the background without repeated lookups. The
 * preview image starts hidden each time a holder is created.
 */
package com.melsalix.nviewer.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalix.nviewer.R;

class EventViewHolder extends RecyclerView.ViewHolder  {

    public TextView textView_eventdate;
    public TextView textView_object;
    public TextView textView_chennel;
    public TextView textView_Confidence;
    public LinearLayout linearLayoutBG;
    public ImageView imageViewPreview;

    public EventViewHolder(View view) {
        super(view);

        textView_eventdate = (TextView) view.findViewById(R.id.eventitem_textview_eventdate);
        textView_object = (TextView) view.findViewById(R.id.eventitem_textview_eventobject);
        textView_chennel = (TextView) view.findViewById(R.id.eventitem_textview_eventchennel);
        textView_Confidence = (TextView) view.findViewById(R.id.eventitem_textview_confidence);
        linearLayoutBG = (LinearLayout)view.findViewById(R.id.eventitem_linearlayout_bg);
        imageViewPreview = (ImageView) view.findViewById(R.id.eventitem_imageview_preview);

        // Hidden at construction, so the preview stays gone unless the code binding the row makes
        // it visible again.
        imageViewPreview.setVisibility(View.GONE);
    }

}
