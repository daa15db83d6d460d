/*
 * Plain data holder for one person's profile fields, all package-private strings with no behavior.
 */
package com.sydedex.smartie.im;

public class StructPersonInfo {
	String mName;
	String mPosition;
	String mDepartname;
	String mFullDepartname;
	String mRank;
	String mOfficePrivateNumber;
	String mOfficePublicNumber;
	String mMobilePublicNumber01;
	String mEmail;
	String mImageLink;
	String mWorks;	
}
