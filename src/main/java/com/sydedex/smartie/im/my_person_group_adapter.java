/*
 * An expandable-list adapter over a list of person_group objects, each holding its people in
 * mList. Child rows show a name and department looked up through UCService by JID, a status line,
 * an optional checkbox and a photo. bShowCheck controls whether checkboxes appear on both levels.
 * A group checkbox flips the group's flag, passes it to SetChecked and redraws the list, so the
 * child rows are rebuilt from the model. Group and child IDs are their positions.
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

public class my_person_group_adapter	extends BaseExpandableListAdapter
{
	/**
	 * Read on every getChildView and getGroupView call, so a change shows up once the list is
	 * redrawn.
	 */
	boolean bShowCheck = false;
	private Context 			mContext;
	private ArrayList<person_group> 	mGroups;
	/**
	 * Lets the anonymous click listeners call notifyDataSetChanged on this adapter.
	 */
	my_person_group_adapter	 	mThis = this;

	public my_person_group_adapter(Context _context,ArrayList<person_group> _groups)
	{
		mContext = _context;
		mGroups = _groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mGroups.get(groupPosition).mList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View view = inflater.inflate(R.layout.person_row, null);
		// Final so the checkbox listener can toggle this person's mbCheck.
		final person	item = (person)getChild(groupPosition,childPosition);
		
		TextView tv = (TextView) view.findViewWithTag("name");
		tv.setText(UCService.GetPersonName(item.mJID));
		// Any exception in the steps that follow is caught, and the row is returned with only the
		// parts that were set before the failure.
		try
		{
			tv = (TextView) view.findViewWithTag("position");
			tv.setText(UCService.GetPersonDepartname(item.mJID));
			tv = (TextView) view.findViewWithTag("ucmessage");
			// The status line shows the person's status message, or tong_msg81 for a UA setting of "N".
			if(item.mUASetting.equals("N"))
			{
				tv.setText(MyApplication.getAppContext().getResources().getString(R.string.tong_msg81));
			}
			else
			{
				tv.setText(item.mUCmessage);
			}
			CheckBox cb = (CheckBox)view.findViewById(R.id.person_checkbox);
			if(bShowCheck)
			{
				// These setChecked calls do not trigger the OnClickListener, which responds only
				// to clicks, so setting the state never flips the model.
				cb.setChecked(false);
				cb.setChecked(item.mbCheck);
				cb.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A child click flips only this person's flag. No redraw is needed because
						// the checkbox already shows the new state.
						if(item.mbCheck)
						{
							item.mbCheck = false;
						}
						else
						{
							item.mbCheck = true;
						}
					}
				});	
				cb.setChecked(item.mbCheck);
				cb.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				cb.setVisibility(android.view.View.GONE);
			}
			ImageView iv_profile = (ImageView) view.findViewWithTag("profile");
			// Falls back to the profile_img drawable when the person has no photo.
			if(item.mPhoto != null)
			{
				iv_profile.setImageDrawable(new BitmapDrawable(item.mPhoto));
			}
			else
			{
				iv_profile.setImageResource(R.drawable.profile_img);
			}
		}
		catch (Exception e)
		{
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mGroups.get(groupPosition).mList.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		final person_group og = (person_group) getGroup(groupPosition);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.person_group_layout, null);
		
		TextView tv = (TextView) view.findViewById(R.id.tvGroup);
		// Example: group "Sales" with three people shows "Sales [3]", while an empty group shows
		// just its name.
		if(og.mList.size() > 0)
		{
			tv.setText(og.mName + " [" + og.mList.size() + "]");
		}
		else
		{
			tv.setText(og.mName);
		}
		
		final CheckBox cb = (CheckBox)view.findViewById(R.id.person_group_layout_cb_check);
		if(bShowCheck)
		{
			cb.setChecked(false);
			cb.setChecked(og.mbCheck);
			cb.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// After flipping mbCheck and calling SetChecked, notifyDataSetChanged rebuilds
					// the visible rows from the model.
					if(og.mbCheck)
					{						
						og.mbCheck = false;
						og.SetChecked(false);
						mThis.notifyDataSetChanged();
					}
					else
					{
						og.mbCheck = true;
						og.SetChecked(true);
						mThis.notifyDataSetChanged();
					}
				}
			});	
			cb.setChecked(og.mbCheck);
			cb.setVisibility(android.view.View.VISIBLE);
		}
		else
		{
			cb.setVisibility(android.view.View.GONE);
		}
		return view;
	}

	@Override
	public boolean hasStableIds()
	{
		// IDs are positions, so an ID stays tied to a position, not to a person, when the lists
		// change.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
