/*
 * Carries a jabber:iq:cid request for one user, identified by an organization number and a
 * username, along with a list of Item records describing people. The outgoing XML holds only the
 * orgnumber and username attributes. The items are added through addItem and read back through
 * getItems or getItemCount, each under a lock on the list.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;

public class CidPacket extends IQ {
	/**
	 * These two fields have no default, so if one is unset getChildElementXML writes the text null
	 * into its attribute.
	 */
	String mOrgnumber;
	String mJid;
	
	private final ArrayList<Item> mItems;
	
	public CidPacket() {
		mItems = new ArrayList<CidPacket.Item>();
		
	}
	public void SetOrgnumber(final String _orgnumber) {
		mOrgnumber  = _orgnumber;
	}
	
	public void SetJid(final String _jid) {
		mJid = _jid;
	}
	
	public void addItem(final Item item) {
        synchronized (mItems) {
        	mItems.add(item);
        }
    }
	
	public int getItemCount() {
        synchronized (mItems) {
            return mItems.size();
        }
    }
	
	/**
	 * Returns the list itself, not a copy. The lock covers only the return, so a caller iterating
	 * it does so outside the lock.
	 */
	public ArrayList<Item> getItems() {
        synchronized (mItems) {
           return mItems;
        }
    }
	
	/**
	 * Fields are set in the constructor and read through getters; nothing in this class changes
	 * them afterwards.
	 */
	public static class Item {
		String mJid;
		String mName;
		String mDepartname;
		String mPositionname;
		String mImagelink;
		String mFullDepartment;
		String mMobilePublic01;
		String mOfficePublic;
		String mOfficePrivate;
		String mEmail;
		String mWorks;
		String mRank;
		
		
		public Item(final String _jid,
				final String _name,
				final String _departname,
				final String _position,
				final String _imglink,
				final String _fulldepartment,
				final String _mobilepub01,
				final String _officepublic,
				final String _officeprivate,
				final String _email,
				final String _works,
				final String _rank
				) {
			mJid = _jid;
			mName = _name;
			mDepartname = _departname;
			mPositionname = _position;
			mImagelink = _imglink;
			mFullDepartment = _fulldepartment;
			mMobilePublic01 = _mobilepub01;
			mOfficePublic = _officepublic;
			mOfficePrivate = _officeprivate;
			mEmail = _email;
			mWorks = _works;
			mRank = _rank;
		}
		
		public String GetJid() {
			return mJid;
		}
		
		public String GetName() {
			return mName;
		}
		
		public String GetDepartname() {
			return mDepartname;
		}
		
		public String GetPositionname() {
			return mPositionname;
		}
		
		public String GetImagelink() {
			return mImagelink;
		}
		
		public String GetFullDepartment() {
			return mFullDepartment;
		}
		
		public String GetMobilePublic01() {
			return mMobilePublic01;
		}
		public String GetOfficePublic() {
			return mOfficePublic;
		}
		public String GetOfficePrivate() {
			return mOfficePrivate;
		}
		
		public String GetEmail() {
			return mEmail;
		}
		
		public String GetWorks() {
			return mWorks;
		}
		
		public String GetRank() {
			return mRank;
		}
	}
	
	public String getChildElementXML() {
		String lNode;
		
		// Values go inside single-quoted attributes as they are, so they must not contain a quote.
		// For example, orgnumber 12 and username bob give <item orgnumber='12' username='bob' />.
		lNode = "<item orgnumber='"+mOrgnumber+"' username='"+mJid+"' />";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:cid'>");
		buf.append(lNode);
		buf.append("</query>");
		return buf.toString();
	}
}
