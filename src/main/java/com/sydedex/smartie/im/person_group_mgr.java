/*
 * Keeps two in-memory lists of person_group. mMygroup holds user groups kept in step with the XMPP
 * roster through UCService.mConnection, and mOrggroup is a purely local list. Groups are matched
 * by exact name and persons by JID, and the add methods skip names or JIDs already present. The
 * check methods walk every person in every group of one list, collecting those with mbCheck set.
 * One person can sit in several groups, so mygroup_GetCheckList and orggroup_GetCheckList may
 * repeat a JID. mygroup_GetCheckJIDList and mygroup_GetCheckListHM each keep one entry per JID.
 */
package com.sydedex.smartie.im;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

public class person_group_mgr {
	ArrayList<person_group> mMygroup;
	ArrayList<person_group> mOrggroup;	
	
	person_group_mgr() {
		mMygroup = new ArrayList<person_group>();
		mOrggroup = new ArrayList<person_group>();
	}
	
	/**
	 * Returns false, and adds nothing, when a group with this name already exists.
	 */
	boolean mygroup_AddGroup(String _groupname) {
		if (mygroup_ExistGroup(_groupname)) return false;
		
		person_group _og = new person_group(_groupname);
		mMygroup.add(_og);
		
		return true;
	}
	
	/**
	 * _pos must be a valid index into mMygroup.
	 */
	String mygroup_GetGroupName(int _pos) {
		return mMygroup.get(_pos).mName;
	}
	
	/**
	 * Fails when the new name already exists, including renaming a group to its own name.
	 * _sorGroupname must name an existing local group, or _g is null here. The roster group is
	 * renamed only if it exists, and then UCService.mlo_mygroup is asked to refresh its group
	 * data.
	 */
	boolean mygroup_ChangeGroupName(String _sorGroupname, String _desGroupname) {
		if (mygroup_ExistGroup(_desGroupname)) return false;
		
		person_group _g = mygroup_GetGroup(_sorGroupname);
		_g.mName = _desGroupname;

	    final RosterGroup rg = UCService.mConnection.getRoster().getGroup(_sorGroupname);
	    if (rg != null) rg.setName(_desGroupname);
	    
		UCService.mlo_mygroup.UpdateGroupData();
	    
    	return true;
	}
	
	/**
	 * Clears both local lists; the roster is not touched.
	 */
	void ReleaseAll() {
		mMygroup.clear();
		mOrggroup.clear();
	}
	
	void ReleaseOrggroupData() {
		mOrggroup.clear();
	}
	
	void ReleaseMygroupData() {
		mMygroup.clear();
	}
	
	boolean mygroup_ExistGroup(String _groupname) {
		for (person_group _og:mMygroup) {
			if (_og.mName.equals(_groupname)) return true;
		}
		return false;
	}
	
	void mygroup_AddGroupItem(String _groupname, person _person) {
		person_group _pg = mygroup_GetGroup(_groupname);
		
		if (_pg == null) return;
		
		if (mygroup_ExistGroupItem(_pg, _person.mJID)) return;
		
		_pg.AddItem(_person);
	}
	
	/**
	 * Removes at most one matching person from each group. The break leaves the for-each loop
	 * right after the removal, so its iterator never advances over the changed list.
	 */
	void mygroup_DeleteGroupItem(String _id) {
		for (person_group _pg:mMygroup) {
			for (person _p:_pg.mList) {
				if (_p.mJID.equals(_id)) {
					_pg.mList.remove(_p);
					break;
				}
			}
		}
	}
	
	/**
	 * Removes each entry from the roster group, ignoring per-entry failures. A missing roster
	 * group gives an empty list, so the loop is skipped. The local group is dropped either way.
	 */
	void mygroup_DeleteGroup(person_group _g) {
	    final RosterGroup rg = UCService.mConnection.getRoster().getGroup(_g.mName);
	    Collection<RosterEntry> entries = rg == null ? new ArrayList<RosterEntry>() : rg.getEntries();
	    
	    for (RosterEntry r:entries) {
	    	try {
	    		rg.removeEntry(r);
	    	}
	    	catch(Exception e) {
	    		
	    	}
	    }
	    
		mMygroup.remove(_g);
	}
	
	/**
	 * Same removal logic as mygroup_DeleteGroupItem.
	 */
	void mygroup_DeleteAllGroupItem(String _id) {
		for (person_group _pg:mMygroup) {
			for (person _p:_pg.mList) {
				if (_p.mJID.equals(_id)) {
					_pg.mList.remove(_p);
					break;
				}
			}
		}		
	}
	
	boolean mygroup_ExistGroupItem(person_group _pg, String _jid) {
		for (person _p:_pg.mList) {
			if (_p.mJID.equals(_jid)) return true;
		}
		return false;
	}
	
	person_group mygroup_GetGroup(String _groupname) {
		for (person_group _pg:mMygroup) {
			if (_pg.mName.equals(_groupname)) return _pg;
		}
		return null;
	}
	
	String[] mygroup_GetGroupNameList() {
		String[] items = new String[mMygroup.size()];

		for (int x=0; x<items.length; x++) {
			items[x] = mMygroup.get(x).mName; 
		}
		
		return items;
    }
	
	/**
	 * Returns one item per group, in list order, marked true when the JID is a member. Example:
	 * groups A (holds the JID) and B give [A:true, B:false].
	 */
	List<check_popup_item> mygroup_GetGroupNameList2(final String _jid) {
		List<check_popup_item> items = new ArrayList<check_popup_item>();

		for (person_group pg:mMygroup) {
			boolean _save = false;
			for (person p:pg.mList) {
				if (p.mJID.equals(_jid)) {
					items.add(new check_popup_item(pg.mName, true));
					_save = true;
					break;
				}
			}	
			if (!_save) {
				items.add(new check_popup_item(pg.mName, false));
			}
		}
		
		return items;		
    }
	
	/**
	 * Returns the first match, searching groups in list order, or null.
	 */
	person mygroup_GetPersonData(String _jid) {
		for (person_group pg:mMygroup) {
			for (person p:pg.mList) {
				if (p.mJID.equals(_jid)) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * _data is a comma-separated list of group names, e.g. "A,B" becomes ["A","B"]. Only a string
	 * of commas such as ",," splits to an empty array and returns false.
	 */
	boolean mygroup_ChangeGroupData(String _jid, String _data) {
		String[] _group = _data.split(",");
		if (_group.length <= 0) return false;
		
		//백업 
		person _original = mygroup_GetPersonData(_jid);
		// For a known person, one copy replaces every local entry. The same copy object goes into
		// each listed group, so its check flag is shared among them. Names with no local group are
		// skipped by mygroup_AddGroupItem. For an unknown person, only the server call runs.
		if (_original != null) {
			person _p = new person(_original);
			mygroup_DeleteAllGroupItem(_jid);
	    	UCService.XMPP_AddMyGroup(_jid, _group);
			
			for (String _s:_group) {	
	            //마이그룹에 추가
				mygroup_AddGroupItem(_s, _p);
			}
		}
		else {
	    	UCService.XMPP_AddMyGroup(_jid, _group);
		}
		
		return true;
	}
	
	/**
	 * Removes checked persons from the roster and ignores per-entry failures; the local lists are
	 * not changed here. A person in two groups is collected twice.
	 */
	void mygroup_DeleteCheckPerson() {
	    ArrayList<RosterEntry> entries = new ArrayList<RosterEntry>();
	    
		for (person_group pg:mMygroup) {
			for (person p:pg.mList) {
				if (p.mbCheck) {
					entries.add(UCService.mConnection.getRoster().getEntry(p.mJID));
				}
			}
		}
	
		for (RosterEntry re:entries) {
			try {
				UCService.mConnection.getRoster().removeEntry(re);
			}
			catch(Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Example: two checked persons give "jid1:Name1;jid2:Name2", with names taken from
	 * UCService.GetPersonName. No checked persons give "".
	 */
	String mygroup_GetCheckList() {
		String re = "";
		boolean bfirst = true;
		for (person_group pg:mMygroup) {
			for (person p:pg.mList) {
				if (p.mbCheck) {
					if (!bfirst) {
						re += ";";
					}
					else {
						bfirst = false;
					}
					
					re += p.mJID;
					re += ":";
					re += UCService.GetPersonName(p.mJID);
				}
			}
		}	
		
		return re;
	}
	
	/**
	 * Example: checked JIDs b and a give "[a, b]", the ArrayList toString form after sorting.
	 */
	String mygroup_GetCheckJIDList() {
		ArrayList<String> _re = new ArrayList<String>();
		for (person_group pg:mMygroup) {
			for (person p:pg.mList) {
				if (p.mbCheck && !_re.contains(p.mJID)) {
					_re.add(p.mJID);
				}
			}
		}	
		
		Collections.sort(_re);

		return _re.toString();
	}
	
	/**
	 * Maps each checked JID to its display name; a JID found in several groups is added once.
	 */
	HashMap<String, String> mygroup_GetCheckListHM() {
		HashMap<String, String> _re = new HashMap<String, String>();
		
		for (person_group pg:mMygroup) {
			for (person p:pg.mList) {
				if (p.mbCheck && !_re.containsKey(p.mJID)) {
					_re.put(p.mJID, UCService.GetPersonName(p.mJID));
				}
			}
		}	
		
		return _re;
	}
	
	/**
	 * Silently ignores a name already present; no roster call is made.
	 */
	void orggroup_AddGroup(String _groupname) {
		if (orggroup_ExistGroup(_groupname)) return;
		
		person_group _og = new person_group(_groupname);
		mOrggroup.add(_og);
	}
	
	boolean orggroup_ExistGroup(String _groupname) {
		for (person_group _og:mOrggroup) {
			if (_og.mName.equals(_groupname)) return true;
		}
		return false;
	}
	
	void orggroup_AddGroupItem(String _groupname, person _person) {
		person_group _pg = orggroup_GetGroup(_groupname);
		
		if (_pg == null) return;
		
		if (orggroup_ExistGroupItem(_pg, _person.mJID)) return;
		
		_pg.AddItem(_person);
	}
	
	/**
	 * Unlike the mygroup version, returns after the first removal, so at most one entry is removed
	 * across all groups.
	 */
	void orggroup_DeleteGroupItem(String _id) {
		for (person_group _pg:mOrggroup) {
			for (person _p:_pg.mList) {
				if (_p.mJID.equals(_id)) {
					_pg.mList.remove(_p);
					return;
				}
			}
		}
	}
	
	boolean orggroup_ExistGroupItem(person_group _pg, String _jid) {
		for (person _p:_pg.mList) {
			if (_p.mJID.equals(_jid)) return true;
		}
		return false;
	}
	
	person_group orggroup_GetGroup(String _groupname) {
		for (person_group _pg:mOrggroup) {
			if (_pg.mName.equals(_groupname)) return _pg;
		}
		return null;
	}
	
	person_group orggroup_GetGroup(int _id) {
		return mOrggroup.get(_id);
	}
	
	/**
	 * Same "jid:name;jid:name" format as mygroup_GetCheckList, built over the org groups.
	 */
	String orggroup_GetCheckList() {
		String re = "";
		boolean bfirst = true;
		for (person_group pg:mOrggroup) {
			for (person p:pg.mList) {
				if (p.mbCheck) {
					if (!bfirst) {
						re += ";";
					}
					else {
						bfirst = false;
					}
					
					re += p.mJID;
					re += ":";
					re += UCService.GetPersonName(p.mJID);
				}
			}
		}	
		
		return re;
	}
}
