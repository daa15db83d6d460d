/*
 * A named list of persons with a group-level check flag; SetChecked sets every member's flag but
 * leaves the group's own mbCheck unchanged.
 */
package com.sydedex.smartie.im;

import java.util.ArrayList;

public class person_group {
	ArrayList<person> mList;
	String mName;
	boolean mbCheck;
	
	person_group(String _name) {
		mList = new ArrayList<person>();
		mName = _name;
		mbCheck = false;
	}
	
	void AddItem(person _person) {
		mList.add(_person);
	}
	
	void SetChecked(boolean _check) {
		for (person _p:mList) {
			_p.mbCheck = _check;
		}
	}
}
