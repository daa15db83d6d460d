/*
 * Builds each result row from the item at its position. Department entries show only their group
 * name. Person rows take their name and department from UCService by JID, then a status message or
 * a note, then a photo or the default image. The check box is hidden when the row has one.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The organisation screen's search results (UCService.mSearchPersons): departments (JID "group")
 * as group rows, people as person rows. Like search_person_adapter, but for browsing only, so the
 * row's check box stays hidden.
 */
public class person_adapter extends ArrayAdapter<person> {
	private ArrayList<person> items;
	private LayoutInflater inflater;

	public person_adapter(Context context, int layoutID, ArrayList<person> items) {
		super(context, layoutID, items);
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: each call inflates a new row, because the two kinds use
		// different layouts.
		View view = null;
		final person item = items.get(position);

		// item.mJID must be non-null, or this line throws outside the try below.
		if (item.mJID.equals("group")) {
			view = inflater.inflate(R.layout.search_group_row, null);
			TextView tv = (TextView) view.findViewWithTag("name");
			tv.setText(item.mGroupName);
		}
		else {
			view = inflater.inflate(R.layout.person_row, null);
			// Any exception while filling a person row is swallowed, so the row is returned partly
			// filled.
			try {
				TextView textView = (TextView) view.findViewWithTag("name");
				textView.setText(UCService.GetPersonName(item.mJID));

				textView = (TextView) view.findViewWithTag("position");
				textView.setText(UCService.GetPersonDepartname(item.mJID));

				// People without the app get a note; the others show their status message.
				textView = (TextView) view.findViewWithTag("ucmessage");
				if (item.mUASetting.equals("N")) {
					textView.setText(MyApplication.getAppContext().getResources().getString(R.string.tong_msg81));
				} else {
					textView.setText(item.mUCmessage);
				}

				ImageView iv_profile = (ImageView) view.findViewWithTag("profile");
				if (item.mPhoto != null) {
					iv_profile.setImageDrawable(new BitmapDrawable(item.mPhoto));
				}
				else {
					iv_profile.setImageResource(R.drawable.profile_img);
				}

				// The null check allows person_row without a view tagged "check".
				View cb = view.findViewWithTag("check");
				if (cb != null) {
					cb.setVisibility(View.GONE);
				}
			}
			catch(Exception e){}
		}
		return view;
	}
}
