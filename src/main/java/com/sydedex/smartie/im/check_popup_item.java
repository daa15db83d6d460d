/*
 * Pairs a name with a checked flag; list_check_popup_adapter draws each one as a row.
 */
package com.sydedex.smartie.im;

public class check_popup_item {
	public String mName;
	public boolean mCheck;

	check_popup_item(String _name, boolean _check) {
		mName = _name;
		mCheck = _check;
	}
}
