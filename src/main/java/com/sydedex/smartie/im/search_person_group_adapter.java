/*
 * Feeds an ExpandableListView from a list of person_group objects, each holding its person
 * children in mList. Group rows show the group name with its child count. Child rows show name,
 * department, status text, profile photo and, when bShowCheck is set, a checkbox. The checkboxes
 * write straight into the mbCheck flags of the model objects, so the selection lives in the person
 * and person_group instances the caller passed in, not in the views. Every row view is inflated
 * anew on each call.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class search_person_group_adapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * Held by reference: the caller's list and its groups are read directly, and their check flags
	 * are changed in place.
	 */
	private ArrayList<person_group> mGroups;
	/**
	 * Read each time a row is bound. After changing it, rows show the new mode only once the list
	 * binds them again.
	 */
	boolean bShowCheck = false;

	public search_person_group_adapter(Context _context,
			ArrayList<person_group> _groups) {
		mContext = _context;

		mGroups = _groups;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// The ids below are plain positions, so an id names the same item only while mGroups and
		// each mList keep their order.
		return true;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Both indexes go straight into ArrayList.get, so a position out of range throws
		// IndexOutOfBoundsException.
		return mGroups.get(groupPosition).mList.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.person_row, null);

		final person item = (person) getChild(groupPosition, childPosition);
		
		TextView textView = (TextView) view.findViewWithTag("name");
		textView.setText(UCService.GetPersonName(item.mJID));
		// From here on any exception is caught, so the row is still returned with whichever fields
		// were filled before it.
		try {
			textView = (TextView) view.findViewWithTag("position");
			textView.setText(UCService.GetPersonDepartname(item.mJID));

			textView = (TextView) view.findViewWithTag("ucmessage");
			// The status text is tong_msg81 when mUASetting is exactly "N", else the status message.
			if (item.mUASetting.equals("N")) {
				textView.setText(MyApplication.getAppContext().getResources().getString(R.string.tong_msg81));
			} else {
				textView.setText(item.mUCmessage);
			}

			CheckBox cb = (CheckBox)view.findViewById(R.id.person_checkbox);
			if(bShowCheck) {
				cb.setChecked(false);
				cb.setChecked(item.mbCheck);
				// A click flips item.mbCheck. Unlike the group listener, it does not call
				// notifyDataSetChanged, so other rows stay as drawn.
				cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(item.mbCheck) {
							item.mbCheck = false;
						} else {
							item.mbCheck = true;
						}
					}
				});
				
				cb.setChecked(item.mbCheck);
				
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setVisibility(View.GONE);
			}
			
			ImageView iv_profile = (ImageView) view.findViewWithTag("profile");
			// Without a photo, the row falls back to the bundled profile_img drawable.
			if (item.mPhoto != null) {
				iv_profile.setImageDrawable(new BitmapDrawable(item.mPhoto));
			} else {
				iv_profile.setImageResource(R.drawable.profile_img);
			}
			

		} catch (Exception ex) {

		}
		return view;
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).mList.size();
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Captured so the anonymous click listeners can reach this adapter and call
	 * notifyDataSetChanged.
	 */
	search_person_group_adapter mThis = this;
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final person_group og = (person_group) getGroup(groupPosition);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.person_group_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tvGroup);
		// For example, a group named Sales with three members shows "Sales [3]". An empty group
		// shows just its name, without "[0]".
		if (og.mList.size() > 0) {
			tv.setText(og.mName + " [" + og.mList.size() + "]");
		} else {
			tv.setText(og.mName);
		}

		CheckBox cb = (CheckBox)view.findViewById(R.id.person_group_layout_cb_check);

		if(bShowCheck) {
			cb.setChecked(false);
			cb.setChecked(og.mbCheck);
			// A click flips og.mbCheck and passes the new value to og.SetChecked. It then calls
			// notifyDataSetChanged, so every visible row is rebuilt from the model.
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(og.mbCheck) {
						og.mbCheck = false;
						og.SetChecked(false);
						mThis.notifyDataSetChanged();
					} else {
						og.mbCheck = true;
						og.SetChecked(true);
						mThis.notifyDataSetChanged();
					}
				}
			});
			
			cb.setChecked(og.mbCheck);
			
			cb.setVisibility(View.VISIBLE);
		} else {
			cb.setVisibility(View.GONE);
		}

		return view;
	}

}
