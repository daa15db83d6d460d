/*
 * Builds one row per memo from row_memo and finds its views by tag. A sent memo (mName "me") shows
 * the send icon, never shows the new marker, and names the recipients from mName2. A received memo
 * shows the receive icon, shows the new marker until mRead is 1, and names the sender from mName.
 * Every row also shows the formatted date and the memo's content.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class memo_item_adapter extends ArrayAdapter<memo_item>
{
	private LayoutInflater	inflater;
	ArrayList<memo_item>	mItems;

	public memo_item_adapter(Context context, int textViewResourceId, ArrayList<memo_item> objects)
	{
		super(context, textViewResourceId, objects);
		mItems = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		memo_item item = mItems.get(position);		
		// A new row is inflated on every call, so no view state from an earlier position carries
		// over.
		View view = inflater.inflate(R.layout.row_memo, null);
		
		
		ImageView ImageIcon = (ImageView) view.findViewWithTag("icon");
		TextView tv = (TextView) view.findViewWithTag("name");
	
		if (item.mName.equals("me"))
		{
			ImageIcon.setImageResource(R.drawable.recordmenu_memo_send);
			TextView newtext = (TextView) view.findViewWithTag("newmessage");
			newtext.setVisibility(android.view.View.GONE);	
			tv.setText(item.mName2);
		}
		else
		{
			ImageIcon.setImageResource(R.drawable.recordmenu_memo_receive);
			if(item.mRead == 1)
			{
				TextView newtext = (TextView) view.findViewWithTag("newmessage");
				newtext.setVisibility(android.view.View.GONE);	
			}
			else
			{
				TextView newtext = (TextView) view.findViewWithTag("newmessage");
				// The new marker shows until mRead is 1.
				newtext.setVisibility(View.VISIBLE);		
			}
			tv.setText(item.mName);
		}
		
		
		// mDate is read as milliseconds since the epoch.
		Date n = new Date(item.mDate);
		TextView datetext = (TextView) view.findViewWithTag("date");
		// The pattern gives a 12-hour time with an AM/PM marker, with the month, day and hour
		// written without leading zeros.
		datetext.setText(DateFormat.format("yyyy.M.d a h:mm", n));	

		TextView contenttext = (TextView) view.findViewWithTag("content");
		contenttext.setText(item.mContent);	
		
		return view;
	}
}
