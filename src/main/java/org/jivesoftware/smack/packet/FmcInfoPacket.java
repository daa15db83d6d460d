/*
 * Holds the FMC account and server settings for a jabber:iq:fmcinfo query as plain strings, and
 * writes all twenty-three of them in one fixed order. Each field has a matching getter and setter
 * that store and return the raw value, with nothing parsed, checked or escaped. getChildElementXML
 * places each value between its tags, so a field left at its empty default becomes an empty
 * element.
 */
package org.jivesoftware.smack.packet;

public class FmcInfoPacket extends IQ {
	/**
	 * All fields start as empty strings, so none is written as the text null unless a caller sets
	 * null.
	 */
	String mUserName = "";
	String mTelephone = "";
	String mDeviceType = "";
	String mFmcNumber = "";
	String mFmcID = "";
	String mFmcPassword = "";
	String mRecordType = "";
	String mProxyIp = "";
	String mProxyPort = "";

	/**
	 * Flags such as mIsSRTP and mIsTCP are strings too. Whatever text a caller sets is sent
	 * unchanged.
	 */
	String mFmcServerIP = "";
	String mFmcServerPort = "";
	String mIsSRTP = "";
	String mIsTCP = "";
	String mIsLocalSRTP = "";
	String mIsLocalTCP = "";
	String mAccessCode = "";
	String mIPhoneAccessCode = "";
	String mAndroidAccessCode = "";
	String mExpiresTime = "";
	String mDomain = "";
	String mAccessCount = "";
	String mFileStore="";	
	String mFmcService="";
	
	/**
	 * Sets nothing; every field keeps its empty default until a setter runs.
	 */
	public FmcInfoPacket() {

	}

	public String getUserName() {
		return mUserName;
		
	}
	
	public void setUserName(final String _value) {
		mUserName = _value;
	}
	
	/**
	 * Getters and setters pair up per field and do no conversion. For example, setProxyPort takes
	 * the port as a string.
	 */
	public String getAccessCount() {
		return mAccessCount;
	}
	
	public void setAccessCount(final String _value) {
		mAccessCount = _value;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
	
	public void setDeviceType(final String _value) {
		mDeviceType = _value;
	}
	
	public String getFileStore() {
		return mFileStore;
	}
	
	public void setFileStore(final String _value) {
		mFileStore = _value;
	}
	
	public String getTelephone() {
		return mTelephone;
	}

	public void setTelephone(final String _telephone) {
		mTelephone = _telephone;
	}

	public String getFmcNumber() {
		return mFmcNumber;
	}

	public void setFmcNumber(final String _value) {
		mFmcNumber = _value;
	}

	public String getFmcID() {
		return mFmcID;
	}

	public void setFmcID(final String _value) {
		mFmcID = _value;
	}

	public String getFmcPassword() {
		return mFmcPassword;
	}

	/**
	 * The FMC password is kept and returned as given, and written unescaped as fmcPWD.
	 */
	public void setFmcPassword(final String _value) {
		mFmcPassword = _value;
	}

	public String getRecordType() {
		return mRecordType;
	}

	public void setRecordType(final String _value) {
		mRecordType = _value;
	}

	public String getProxyIp() {
		return mProxyIp;
	}

	public void setProxyIp(final String _value) {
		mProxyIp = _value;
	}

	public String getProxyPort() {
		return mProxyPort;
	}

	public void setProxyPort(final String _value) {
		mProxyPort = _value;
	}




	public String getFmcServerIP() {
		return mFmcServerIP;
	}
	
	public void setFmcServerIP(final String _value) {
		mFmcServerIP = _value;
	}

	public String getFmcServerPort() {
		return mFmcServerPort;
	}
	
	public void setFmcServerPort(final String _value) {
		mFmcServerPort = _value;
	}
	
	public String getIsSRTP() {
		return mIsSRTP;
	}

	public void setIsSRTP(final String _value) {
		mIsSRTP = _value;
	}
	
	public String getIsTCP() {
		return mIsTCP;
	}
	
	public void setIsTCP(final String _value) {
		mIsTCP = _value;
	}

	public String getIsLocalSRTP() {
		return mIsLocalSRTP;
	}
	
	public void setIsLocalSRTP(final String _value) {
		mIsLocalSRTP = _value;
	}
	
	public String getIsLocalTCP() {
		return mIsLocalTCP;
	}
	
	public void setIsLocalTCP(final String _value) {
		mIsLocalTCP = _value;
	}

	public String getAccessCode() {
		return mAccessCode;
	}
	
	public void setAccessCode(final String _value) {
		mAccessCode = _value;
	}
	
	public String getIPhoneAccessCode() {
		return mIPhoneAccessCode;
	}
	
	public void setIPhoneAccessCode(final String _value) {
		mIPhoneAccessCode = _value;
	}

	public String getAndroidAccessCode() {
		return mAndroidAccessCode;
	}
	
	public void setAndroidAccessCode(final String _value) {
		mAndroidAccessCode = _value;
	}
	
	public String getExpiresTime() {
		return mExpiresTime;
	}
	
	public void setExpiresTime(final String _value) {
		mExpiresTime = _value;
	}
	
	public String getDomain() {
		return mDomain;
	}

	public void setDomain(final String _value) {
		mDomain = _value;
	}	
	
	public String getFmcService() {
		return mFmcService;
	}

	public void setFmcService(final String _value) {
		mFmcService = _value;
	}

	/**
	 * Tag names do not follow the field names: mFmcPassword is sent as fmcPWD, mFmcServerIP as
	 * FMCserverIp and mIPhoneAccessCode as iPhoneAccessCode. Capitalization also varies between
	 * tags, so keep each tag spelled exactly as written.
	 */
	@Override
	public String getChildElementXML() {
		// For example, username alice with an empty telephone yields
		// <username>alice</username><telephone></telephone>.
		String lUserName = "<username>" + mUserName + "</username>";
		String lTelephone = "<telephone>" + mTelephone + "</telephone>";
		String lDeviceType = "<DeviceType>" + mDeviceType + "</DeviceType>";
		String lFmcNumber = "<fmcNumber>" + mFmcNumber + "</fmcNumber>";
		String lFmcID = "<fmcID>" + mFmcID + "</fmcID>";
		String lFmcPassword = "<fmcPWD>" + mFmcPassword + "</fmcPWD>";
		String lRecordType = "<RecordType>" + mRecordType + "</RecordType>";
		String lProxyIp = "<ProxyIp>" + mProxyIp + "</ProxyIp>";
		String lProxyPort = "<ProxyPort>" + mProxyPort + "</ProxyPort>";
		String lFmcServerIP  = "<FMCserverIp>" + mFmcServerIP  + "</FMCserverIp>";
		String lFmcServerPort = "<FMCserverPort>" + mFmcServerPort + "</FMCserverPort>";
		String lIsSRTP = "<IsSRTP>" + mIsSRTP + "</IsSRTP>";
		String lIsTCP = "<IsTCP>" + mIsTCP + "</IsTCP>";
		String lIsLocalSRTP = "<IsLocalSRTP>" + mIsLocalSRTP + "</IsLocalSRTP>";
		String lIsLocalTCP = "<IsLocalTCP>" + mIsLocalTCP + "</IsLocalTCP>";
		String lAccessCode = "<AccessCode>" + mAccessCode + "</AccessCode>";
		// Both platform-specific access codes are always sent, alongside the general AccessCode.
		String lIPhoneAccessCode = "<iPhoneAccessCode>" + mIPhoneAccessCode + "</iPhoneAccessCode>";
		String lAndroidAccessCode = "<AndroidAccessCode>" + mAndroidAccessCode + "</AndroidAccessCode>";
		String lExpiresTime =  "<ExpiresTime>" + mExpiresTime + "</ExpiresTime>";
		String lDomain =  "<domain>" + mDomain + "</domain>";
		String lAccessCount = "<AccessCount>" + mAccessCount + "</AccessCount>";
		String lFileStore = "<FileStore>" + mFileStore + "</FileStore>";
		String lFmcService = "<fmcService>" + mFmcService + "</fmcService>";
		
		// The append order below fixes the element order in the query, from username through
		// fmcService.
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:fmcinfo'>");
		buf.append(lUserName);
		buf.append(lTelephone);
		buf.append(lDeviceType);
		buf.append(lFmcNumber);
		buf.append(lFmcID);
		buf.append(lFmcPassword);
		buf.append(lRecordType);
		buf.append(lProxyIp);
		buf.append(lProxyPort);
		buf.append(lFmcServerIP);
		buf.append(lFmcServerPort);
		buf.append(lIsSRTP);
		buf.append(lIsTCP);
		buf.append(lIsLocalSRTP);
		buf.append(lIsLocalTCP);
		buf.append(lAccessCode);
		buf.append(lIPhoneAccessCode);
		buf.append(lAndroidAccessCode);
		buf.append(lExpiresTime);
		buf.append(lDomain);
		buf.append(lAccessCount);
		buf.append(lFileStore);
		buf.append(lFmcService);
		buf.append("</query>");
		return buf.toString();
	}

}
