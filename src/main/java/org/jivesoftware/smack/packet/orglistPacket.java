/*
 * Builds the child XML of an organisation-directory IQ and carries the directory rows of its
 * reply. Three strings set through the setters become the orgname, searchtype and searchfrom
 * elements of a jabber:iq:orglist query when getChildElementXML runs. Reply rows are added as Item
 * objects through addItem and read back through GetOrgItems, both under a lock on the same list.
 * Each Item turns every null argument into "", so its getters return the stored strings and never
 * null.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Organisation directory IQ (jabber:iq:orglist): asks for the departments ("listhead"), one
 * department's contents ("list"), a free-text search ("total") or a private search ("private").
 * Replies are collected as Items; an Item with an empty jid is a department row.
 */
public class orglistPacket extends IQ {
	/**
	 * The three query fields start as "" so that a packet whose setters were never called still
	 * writes empty elements, such as <orgname></orgname>.
	 */
	String mOrgName = "";
	String mSearchType = "";
	String mSearchFrom = "";
	
	/**
	 * Final, because this one list is both the stored rows and the lock object that addItem and
	 * GetOrgItems synchronize on.
	 */
	private final ArrayList<Item> mItems;
	
	public orglistPacket() {
		mItems = new ArrayList<orglistPacket.Item>();
	}
	
	public void SetOrgName(final String _orgname) {
		mOrgName = _orgname;
	}
	
	public void SetSearchType(final String _searchtype) {
		mSearchType = _searchtype;
	}
	
	public void SetSearchFrom(final String _searchfrom) {
		mSearchFrom = _searchfrom;
	}
	
	public void addItem(final Item item) {
		// The lock keeps an add from overlapping another add or a fetch of the list on a different
		// thread.
		synchronized (mItems) {
			mItems.add(item);
		}
	}
	
	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<Item> GetOrgItems() {
		// The lock covers only fetching the reference: a caller that iterates the returned list
		// does so outside it, while addItem may still add to the same list.
		synchronized (mItems) {
			return mItems;
		}
	}
	
	/**
	 * One person or department row. Values are set only in the constructor; a null is kept as "".
	 */
	public static class Item {
		String mJid;
		String mName;
		String mUasetting;
		String mImagelink;
		String mDepartname;
		String mPositionname;
		String mUcmessage;
		String mMobilepublic1;
		String mMobilepublic2;
		String mMobileprivate1;
		String mMobileprivate2;
		String mHomenumber;
		String mOfficepublic;
		String mOfficeprivate;
		String mOfficefax;
		String mG1;
		String mG2;
		String mEtc1;
		String mEtc2;
		String mEtc3;
		String mEmail;
		String mFulldepart;
		String mWorks;
		String mRank;
		
		public Item(final String _jid,
				final String _name,
				final String _uasetting,
				final String _imagelink,
				final String _departname,
				final String _positionname,
				final String _ucmessage,
				final String _mobilepublic1,
				final String _mobilepublic2,
				final String _mobileprivate1,
				final String _mobileprivate2,
				final String _homenumber,
				final String _officepublic,
				final String _officeprivate,
				final String _officefax,
				final String _g1,
				final String _g2,
				final String _etc1,
				final String _etc2,
				final String _etc3,
				final String _email,
				final String _fulldepart,
				final String _works,
				final String _rank
				) {
			// Every argument passes through nz, so an Item built with a null jid reports GetJid()
			// as "".
			mJid = nz(_jid);
			mName = nz(_name);
			mUasetting = nz(_uasetting);
			mImagelink = nz(_imagelink);
			mDepartname = nz(_departname);
			mPositionname = nz(_positionname);
			mUcmessage = nz(_ucmessage);
			mMobilepublic1 = nz(_mobilepublic1);
			mMobilepublic2 = nz(_mobilepublic2);
			mMobileprivate1 = nz(_mobileprivate1);
			mMobileprivate2 = nz(_mobileprivate2);
			mHomenumber = nz(_homenumber);
			mOfficepublic = nz(_officepublic);
			mOfficeprivate = nz(_officeprivate);
			mOfficefax = nz(_officefax);
			mG1 = nz(_g1);
			mG2 = nz(_g2);
			mEtc1 = nz(_etc1);
			mEtc2 = nz(_etc2);
			mEtc3 = nz(_etc3);
			mEmail = nz(_email);
			mFulldepart = nz(_fulldepart);
			mWorks = nz(_works);
			mRank = nz(_rank);
		}
		
		/**
		 * Returns its argument unchanged unless that argument is null.
		 */
		private static String nz(final String _v) {
			return _v == null ? "" : _v;
		}
		
		public String GetJid() { return mJid; }
		public String GetName() { return mName; }
		public String GetUasetting() { return mUasetting; }
		public String GetImagelink() { return mImagelink; }
		public String GetDepartname() { return mDepartname; }
		public String GetPositionname() { return mPositionname; }
		public String GetUcmessage() { return mUcmessage; }
		public String GetMobilepublic1() { return mMobilepublic1; }
		public String GetMobilepublic2() { return mMobilepublic2; }
		public String GetMobileprivate1() { return mMobileprivate1; }
		public String GetMobileprivate2() { return mMobileprivate2; }
		public String GetHomenumber() { return mHomenumber; }
		public String GetOfficepublic() { return mOfficepublic; }
		public String GetOfficeprivate() { return mOfficeprivate; }
		public String GetOfficefax() { return mOfficefax; }
		public String Getg1() { return mG1; }
		public String Getg2() { return mG2; }
		public String GetEtc1() { return mEtc1; }
		public String GetEtc2() { return mEtc2; }
		public String GetEtc3() { return mEtc3; }
		public String GetEmail() { return mEmail; }
		public String GetFulldepart() { return mFulldepart; }
		public String GetWorks() { return mWorks; }
		public String GetRank() { return mRank; }
	}
	
	/**
	 * The search text is escaped; the type and the account are written as they are.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// Only the child element is built here; IQ supplies the enclosing stanza around it.
		buf.append("<query xmlns='jabber:iq:orglist'>");
		// escapeForXML turns markup characters into entities, so an organisation name of R&D is
		// written as R&amp;D.
		buf.append("<orgname>" + StringUtils.escapeForXML(mOrgName) + "</orgname>");
		buf.append("<searchtype>" + mSearchType + "</searchtype>");
		buf.append("<searchfrom>" + mSearchFrom + "</searchfrom>");
		buf.append("</query>");
		// The three fields are read here at serialisation time, so any setter called before the
		// packet is sent takes effect.
		return buf.toString();
	}
}
