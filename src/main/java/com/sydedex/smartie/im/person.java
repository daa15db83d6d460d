/*
 * Holds one contact's details: phone and other fields, status setting and message, photo, and a
 * check flag used by the list screens. The full constructor replaces null strings with "" (rank
 * with "999"). It then either records the name as a group name, when the ID is "group", or passes
 * the name and department details to UCService.SetPersonInfo. Last, it downloads the photo from
 * the image link, blocking the calling thread until the image is read. The copy constructor copies
 * every field except mGroupName and shares the same Bitmap object.
 */
package com.sydedex.smartie.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class person {
	String mJID;
	String mUASetting;
	String mUCmessage;
	String mMobilePub02;
    String mMobilePri01;
    String mMobilePri02;
    String mHomeNumber;
    String mOfficePri;
    String mOfficeFax;
    String mG01;
    String mG02;
    String mEtc01;
    String mEtc02;   
    String mEtc03;
    /**
     * Stays null when there is no image link or the download fails; both adapters then show the
     * default profile image.
     */
    Bitmap mPhoto;
    String mWorks;
    String mRank;
    String mGroupName;
    /**
     * Selection flag. Row checkboxes write it and the group manager's check-list methods read it.
     */
    boolean mbCheck;
    /**
     * Name, image link, department, position, fullDepartment, email, mobilepublic01 and
     * officepublic are not stored here; they go only to UCService.SetPersonInfo.
     */
    person(String _jid, String _name, String _uasetting, String _imagelink, String _departname, String _position ,String _ucmessage, String _mobilepublic01, String _mobilepublic02, String _mobileprivate01, String _mobileprivate02, String _homenumber, String _officepublic, String _officeprivate, String _officefax, String _g01, String _g02, String _etc01, String _etc02, String _etc03, String _email, String _fullDepartment, String _works, String _rank, boolean _check) {
    	mJID = _jid;
    	mUASetting = _uasetting;
    	mUCmessage = _ucmessage;
    	mMobilePub02 = _mobilepublic02;
    	mMobilePri01 = _mobileprivate01;
    	mMobilePri02 = _mobileprivate02;
    	mHomeNumber = _homenumber;
    	mOfficePri = _officeprivate;
    	mOfficeFax = _officefax;
    	mG01 = _g01;
    	mG02 = _g02;
    	mEtc01 = _etc01;
    	mEtc02 = _etc02;
    	mEtc03 = _etc03;
    	mPhoto = null;
    	mWorks = _works;
    	mRank = _rank;
    	mbCheck = _check;
    	// After these checks no string field except mGroupName is null, so other code can call
    	// equals or length on them directly.
    	if (mJID == null) {
    		mJID = "";
    	}
    	
    	if (mUASetting == null) {
    		mUASetting = "";
    	}
    	
    	if (mUCmessage == null) {
    		mUCmessage = "";
    	}
    	
		if (mMobilePub02 == null) {
			mMobilePub02 = "";
		}
		
		if (mMobilePri01 == null) {
			mMobilePri01 = "";
		}
		
		if (mMobilePri02 == null) {
			mMobilePri02 = "";
		}
		
		if (mHomeNumber == null) {
			mHomeNumber = "";
		}
		
		if (mOfficePri == null) {
			mOfficePri = "";
		}
		
		if (mOfficeFax == null) {
			mOfficeFax = "";
		}
		
		if (mG01 == null) {
			mG01 = "";
		}
		
		if (mG02 == null) {
			mG02 = "";
		}
		if (mEtc01 == null) {
			mEtc01 = "";
		}
		
		if (mEtc02 == null) {
			mEtc02 = "";
		}
		if (mEtc03 == null) {
			mEtc03 = "";
		}
		
		if (mWorks == null) {
			mWorks = "";
		}
		
		// A missing rank becomes "999" rather than "".
		if (mRank == null) {
			mRank = "999";
		}
		
		// _name must not be null because its length is read. An empty ID or empty name skips both
		// branches, which leaves mGroupName null and registers nothing.
		if (mJID.length() > 0 && _name.length() > 0) {
			// An ID of "group" marks a group row; search_person_adapter shows mGroupName for it
			// instead of person details.
			if (mJID.equals("group")) {
				mGroupName = _name;
			}
			else {
				UCService.SetPersonInfo(mJID, _name, _imagelink, _departname, _position, _fullDepartment, _mobilepublic01, _officepublic, _officeprivate, _email, _works, _rank);
			}
		}
		
		// Any exception from a bad URL, connection or read leaves mPhoto null. decodeStream also
		// yields null for data it cannot decode.
		if (_imagelink != null && _imagelink.length() > 0) {
	    	try {
	    		URL imageurl = new URL(_imagelink);
	            HttpURLConnection conn= (HttpURLConnection)imageurl.openConnection();
	            conn.setDoInput(true);
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            mPhoto = BitmapFactory.decodeStream(is);
	            is.close();
	    	}
	    	catch (Exception e) {
	    		mPhoto = null;
	    	}
		}
    }
    
    public person(person _p) {
    	mJID = _p.mJID;
    	mUASetting = _p.mUASetting;
    	mUCmessage = _p.mUCmessage;
    	mMobilePub02 = _p.mMobilePub02;
    	mMobilePri01 = _p.mMobilePri01;
    	mMobilePri02 = _p.mMobilePri02;
    	mHomeNumber = _p.mHomeNumber;
    	mOfficePri = _p.mOfficePri;
    	mOfficeFax = _p.mOfficeFax;
    	mG01 = _p.mG01;
    	mG02 = _p.mG02;
    	mEtc01 = _p.mEtc01;
    	mEtc02 = _p.mEtc02;
    	mEtc03 = _p.mEtc03;
    	mPhoto = _p.mPhoto;
    	mWorks = _p.mWorks;
    	mRank = _p.mRank;
    	mbCheck = _p.mbCheck;
    }
}
