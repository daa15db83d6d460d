/*
 * Shows search results as a flat list with fast-scroll sections keyed by the first character of
 * each person's display name. The constructor builds alphaIndexer, which maps each first character
 * to the lowest position where it occurs, and sorts those characters into sections. Rows whose ID
 * is "group" use a group layout showing mGroupName. Other rows show name, department, status line,
 * photo and an always-visible checkbox bound to mbCheck.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class search_person_adapter extends ArrayAdapter<person> implements SectionIndexer {
    private ArrayList<person> items;
    private LayoutInflater inflater;
    /**
     * Maps each first character of a display name to the first position with that character.
     */
    HashMap<String, Integer> alphaIndexer;
    String[] sections;

    public search_person_adapter(Context context, int layoutID, ArrayList<person> items) {
        super(context, layoutID, items);
        this.items = items;
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        alphaIndexer = new HashMap<String, Integer>();
        final int size = items.size();
        // Runs backwards so the last put for each character stores its smallest index. Example:
        // "Ann","Bob","Amy" at 0,1,2 put A→2, then B→1, then A→0.
        for (int i = size - 1; i >= 0; i--) {
        	// Every display name must be non-null and non-empty, since substring(0, 1) is taken.
        	String element = UCService.GetPersonName(items.get(i).mJID);
            alphaIndexer.put(element.substring(0, 1), i);
        }
        
        Set<String> keys = alphaIndexer.keySet();
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        
        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);
        }
        // Natural String order compares UTF-16 code units, so uppercase letters sort before
        // lowercase ones.
        Collections.sort(keyList);
        
        sections = new String[keyList.size()];
        keyList.toArray(sections);
    }
    
    @Override
    public int getPositionForSection(int section) {
      // section must be a valid index into sections; the result is that character's first
      // position.
      String letter = sections[section];
      return alphaIndexer.get(letter);
    }
    
    @Override
    public int getSectionForPosition(int position) {
    	return 0;
    }
    
    @Override
    public Object[] getSections() {
      return sections;
    }    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        
        // items is the same list handed to the ArrayAdapter superclass.
        final person item = items.get(position);
        
        
		if (item.mJID.equals("group")) {
			view = inflater.inflate(R.layout.search_group_row, null);
			TextView tv = (TextView) view.findViewWithTag("name");
			tv.setText(item.mGroupName);
		}
		else {
		    view = inflater.inflate(R.layout.person_row, null);
		    
		    // Any exception is swallowed, and the partly filled person row is still returned.
		    try {
			    TextView textView = (TextView) view.findViewWithTag("name");
			    textView.setText(UCService.GetPersonName(item.mJID));
			    
			    textView = (TextView) view.findViewWithTag("position");
			    textView.setText(UCService.GetPersonDepartname(item.mJID));
			    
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
			    
				// Unlike person_group_adapter, the checkbox is always visible here. Clicking it
				// flips mbCheck directly, and the setChecked calls do not fire the listener.
				CheckBox cb = (CheckBox) view.findViewWithTag("check");
			    cb.setChecked(false);
			    cb.setChecked(item.mbCheck);
			    
		    	cb.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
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
		    catch(Exception e){}
		}
        
        return view;
    }
}
