/*
 * Binds memo_item objects to rows of the row_memo layout, finding child views by tag rather than
 * by id. Each row shows a fixed received-memo icon, a "new" marker for unread items, the sender
 * name, a formatted date and the subject.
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

public class announcementsAdapter extends ArrayAdapter<memo_item>
{
	ArrayList<memo_item> mItems;
	private LayoutInflater inflater;
	
	public announcementsAdapter(Context context, int textViewResourceId, ArrayList<memo_item> objects)
	{
		super(context, textViewResourceId, objects);
		// The same list is kept here so getView can index it directly. Changes to it therefore
		// show up in both places.
		mItems = objects;		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		memo_item item = mItems.get(position);
		// A fresh row is inflated on every call, and convertView is not used.
		View view = inflater.inflate(R.layout.row_memo, null);
		
		ImageView icon = (ImageView)view.findViewWithTag("icon");	
		icon.setImageResource(R.drawable.recordmenu_memo_receive);

		// Only mRead == 1 hides the marker. Any other value shows it.
		if(item.mRead == 1)
			((TextView)view.findViewWithTag("newmessage")).setVisibility(View.GONE);
		else
			((TextView)view.findViewWithTag("newmessage")).setVisibility(View.VISIBLE);
		
		TextView tv = (TextView)view.findViewWithTag("name");
		tv.setText(item.mName);
		
		Date n = new Date(item.mDate);		
		tv = (TextView)view.findViewWithTag("date");
		// mDate is read as epoch milliseconds. The pattern prints the month and day unpadded and a
		// 12-hour time with an AM/PM marker.
		tv.setText(DateFormat.format("yyyy.M.d a h:mm", n));
					
		tv = (TextView)view.findViewWithTag("content");
		tv.setText(item.mSubject);		

		return view;
	}
}
