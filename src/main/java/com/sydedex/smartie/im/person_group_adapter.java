/*
 * Feeds an expandable list from a shared list of person_group objects. Group rows show the group
 * name and member count, and child rows show a person's name, department, status line and photo.
 * When bShowCheck is true, both kinds of row show checkboxes that write straight into the model's
 * mbCheck. Ticking a group's checkbox sets all its members and calls notifyDataSetChanged, so
 * child rows redraw from the new flags. The adapter keeps a reference to the caller's list, so
 * callers change groups in place and then notify.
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

public class person_group_adapter extends BaseExpandableListAdapter {
	/**
	 * Read on every getChildView and getGroupView call, so a change shows only after the list
	 * redraws.
	 */
	boolean bShowCheck;
    private Context mContext;
    private ArrayList<person_group> mGroups;
    /**
     * Lets the anonymous click listeners call notifyDataSetChanged on this adapter.
     */
    person_group_adapter mThis;
    public person_group_adapter(Context _context, ArrayList<person_group> _groups) {
    	bShowCheck = false;
    	mThis = this;
    	mContext = _context; 
    	mGroups = _groups; 
    }
    
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		final person_group _pg = (person_group)getGroup(groupPosition); 
		return _pg.mList.get(childPosition);
	}

	/**
	 * IDs are positions; with hasStableIds true they stay tied to a position, not to a person.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
	    LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call and convertView is ignored, so no state carries over
	    // from a recycled row.
	    View view = infalInflater.inflate(R.layout.person_row, null);
	    final person item = (person) getChild(groupPosition, childPosition); 
	    
	    TextView textView = (TextView) view.findViewWithTag("name");
	    // Name and department come from UCService by JID, not from fields on person.
	    textView.setText(UCService.GetPersonName(item.mJID));
	    
        // Any exception after the name is set is swallowed, and the partly filled row is still
        // returned.
        try {
		    textView = (TextView) view.findViewWithTag("position");
		    textView.setText(UCService.GetPersonDepartname(item.mJID));
		    
	        textView = (TextView) view.findViewWithTag("ucmessage");

			// The status line shows tong_msg81 for "N", otherwise the person's status message.
			// mUASetting is never null because person normalises it.
			if (item.mUASetting.equals("N")) {
				textView.setText(MyApplication.getAppContext().getResources().getString(R.string.tong_msg81));
			} else {
				textView.setText(item.mUCmessage);
			}
			
		    CheckBox cb = (CheckBox) view.findViewById(R.id.person_checkbox);
		    if (bShowCheck) {
		        // The checkbox state comes from the model. setChecked does not fire the
		        // OnClickListener, so these calls do not change mbCheck.
		        cb.setChecked(false);
		        cb.setChecked(item.mbCheck);
		        
		    	cb.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				// Only user clicks reach this listener. The checkbox flips its own display
	    				// on the same click, so view and model stay in step.
	    				if (item.mbCheck) {
	    					item.mbCheck = false;
	    				}
	    				else {
	    					item.mbCheck = true;
	    				}
	    			} 
	    		});
		    	cb.setChecked(item.mbCheck);
		    	cb.setVisibility(View.VISIBLE);
		    }
		    else {
		    	cb.setVisibility(View.GONE);
		    }
		    
		    ImageView iv_profile = (ImageView) view.findViewWithTag("profile");
		    if (item.mPhoto != null) {
		    	iv_profile.setImageDrawable(new BitmapDrawable(item.mPhoto));
		    }
		    else {
		    	iv_profile.setImageResource(R.drawable.profile_img);
		    }
        }
        catch (Exception e){}
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
	    // Reads the live list size, so members added to the shared groups show after the next
	    // notify.
	    return mGroups.get(groupPosition).mList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
	    return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
	    return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
	    return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
	    final person_group og = (person_group)getGroup(groupPosition); 
	    LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inf.inflate(R.layout.person_group_layout, null);
	    
        TextView tv = (TextView) view.findViewById(R.id.tvGroup);
        // Example: group "Team" with 3 members shows "Team [3]"; an empty group shows only "Team".
        if (og.mList.size() > 0) {
            tv.setText(og.mName + " [" + og.mList.size() + "]");
        }
        else {
        	tv.setText(og.mName);
        }
        
    	CheckBox cb = (CheckBox) view.findViewById(R.id.person_group_layout_cb_check);
    	if (bShowCheck) {
    	    cb.setChecked(false);
    	    cb.setChecked(og.mbCheck);
    	    
    		cb.setOnClickListener(new View.OnClickListener() {
    			// Flips the group flag, copies the new value to every member through SetChecked,
    			// then redraws so the child checkboxes reread mbCheck.
    			public void onClick(View v) {
    				if (og.mbCheck) {
    					og.mbCheck = false;
    					og.SetChecked(false);
    					mThis.notifyDataSetChanged();
    				}
    				else {
    					og.mbCheck = true;
    					og.SetChecked(true);
    					mThis.notifyDataSetChanged();
    				}
    			} 
    		});
    		
        	cb.setChecked(og.mbCheck);
    		cb.setVisibility(View.VISIBLE);
        }
        else {
    		cb.setVisibility(View.GONE);
        }
        
	    return view;
	}

	@Override
	public boolean hasStableIds() {
	    return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	    return true;
	}

}
