/*
 * Draws plain strings as popup rows from the given layout, passing each one through
 * PhoneNumberUtils.formatNumber.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class list_popup_adapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private List<String> items ;
	private int mLayoutID;
	
	public list_popup_adapter(Context context, int layoutID,
	        List<String> items) {

		super(context, layoutID, items);
		
		this.items = items;
		mLayoutID = layoutID;

		inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	}
	
    /**
     * A new row is inflated on each call and convertView is never reused. The layout must contain
     * a TextView tagged "popup_string".
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(mLayoutID, null);
		
		TextView tv_string = (TextView) view.findViewWithTag("popup_string");
		tv_string.setText(PhoneNumberUtils.formatNumber(items.get(position)));
		
		return view;
    }
}
