/*
 * Builds the login IQ query in the jabber:iq:login namespace from seventeen string fields plus the
 * resource name held in UCService.mResource. Callers fill the fields through the Set methods, then
 * Smack asks getChildElementXML for the child element when the packet is sent. Elements are
 * written in one fixed order, each wrapping its field's current value. An unset field therefore
 * becomes an empty element such as <digest></digest>.
 */
package org.jivesoftware.smack.packet;

import com.sydedex.smartie.im.UCService;
import org.jivesoftware.smack.util.StringUtils;

public class CfxLoginPacket extends IQ {
	/**
	 * Every field starts as an empty string, so a value never set still yields an empty element
	 * rather than the text null.
	 */
	String mLoginToken = "";
	String mPassword = "";
	String mDigest = "";
	String mOSType = "";
	String mAppVersion = "";
	String mAppUrl = "";
	String mFileUpload = "";
	String mImageUpload = "";
	String mNoteCount = "";
	String mTalkCount = "";
	String mNoticeCount = "";
	String mTelCount = "";
	String mExchange = "";
	String mVideoCall = "";
	String mVideoConference = "";
	String mFmcUse = "";
	String mFmsUse = "";

	/**
	 * Values other than the password (escaped) are inserted exactly as set, so they must already be
	 * valid XML element text. A null value is written as the text "null".
	 */
	@Override
	public String getChildElementXML() {
		String lLoginToken = "<logintoken>"+ mLoginToken +"</logintoken>";
		// Only the password passes through escapeForXML; for example, a password a<b is sent as
		// a&lt;b.
		String lPassword = "<password>"+ StringUtils.escapeForXML(mPassword) +"</password>";
		String lDigest = "<digest>"+mDigest+"</digest>";
		String lOSType = "<ostype>"+mOSType+"</ostype>";
		String lAppVersion = "<appversion>"+mAppVersion+"</appversion>";
		String lAppUrl = "<appurl>"+mAppUrl+"</appurl>";
		String lFileUpload = "<fileupload>"+mFileUpload+"</fileupload>";
		String lImageUpload = "<imageupload>"+mImageUpload+"</imageupload>";
		String lNoteCount = "<notecount>"+mNoteCount+"</notecount>";
		String lTalkCount = "<talkcount>"+mTalkCount+"</talkcount>";
		String lNoticeCount = "<noticecount>"+mNoticeCount+"</noticecount>";
		String lTelCount = "<telcount>"+mTelCount+"</telcount>";
		// Element names are case-sensitive and mix capitalized tags (Exchange, VideoCall, FmcUse)
		// with the lower-case ones above, so keep each spelled exactly as written.
		String lExchange = "<Exchange>"+mExchange+"</Exchange>";
		String lVideoCall = "<VideoCall>"+mVideoCall+"</VideoCall>";
		String lVideoConference = "<VideoConference>"+mVideoConference+"</VideoConference>";
		String lFmcUse = "<FmcUse>"+mFmcUse+"</FmcUse>";
		String lFmsUse = "<FmsUse>"+mFmsUse+"</FmsUse>";
		// Read from the static UCService.mResource each time the XML is built, so it reflects the
		// value at that moment and is not stored in the packet.
		String lResource = "<resource>"+UCService.mResource+"</resource>";
		
		
		StringBuilder buf = new StringBuilder();
		// Elements are appended in a fixed order, from logintoken first to resource last.
		buf.append("<query xmlns='jabber:iq:login'>");
		buf.append(lLoginToken);
		buf.append(lPassword);
		buf.append(lDigest);
		buf.append(lOSType);
		buf.append(lAppVersion);
		buf.append(lAppUrl);
		buf.append(lFileUpload);
		buf.append(lImageUpload);
		buf.append(lNoteCount);
		buf.append(lTalkCount);
		buf.append(lNoticeCount);
		buf.append(lTelCount);
		buf.append(lExchange);
		buf.append(lVideoCall);
		buf.append(lVideoConference);
		buf.append(lFmcUse);
		buf.append(lFmsUse);
		buf.append(lResource);
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * Setters only store the value. Nothing is checked or escaped until getChildElementXML runs.
	 */
	public void SetLoginToken(final String _v) {
		mLoginToken = _v;
	}

	public void SetPassword(final String _v) {
		mPassword = _v;
	}

	public void SetDigest(final String _v) {
		mDigest = _v;
	}

	public void SetOSType(final String _v) {
		mOSType = _v;
	}

	public void SetAppVersion(final String _v) {
		mAppVersion = _v;
	}

	public void SetAppUrl(final String _v) {
		mAppUrl = _v;
	}

	public void SetFileUpload(final String _v) {
		mFileUpload = _v;
	}

	public void SetImageUpload(final String _v) {
		mImageUpload = _v;
	}

	public void SetNoteCount(final String _v) {
		mNoteCount = _v;
	}

	public void SetTalkCount(final String _v) {
		mTalkCount = _v;
	}

	public void SetNoticeCount(final String _v) {
		mNoticeCount = _v;
	}

	public void SetTelCount(final String _v) {
		mTelCount = _v;
	}

	public void SetExchange(final String _v) {
		mExchange = _v;
	}

	public void SetVideoCall(final String _v) {
		mVideoCall = _v;
	}

	public void SetVideoConference(final String _v) {
		mVideoConference = _v;
	}

	public void SetFmcUse(final String _v) {
		mFmcUse = _v;
	}

	public void SetFmsUse(final String _v) {
		mFmsUse = _v;
	}

	/**
	 * Getters return the stored raw values, so GetPassword gives the password unescaped.
	 */
	public String GetLoginToken() {
		return mLoginToken;
	}

	public String GetPassword() {
		return mPassword;
	}

	public String GetDigest() {
		return mDigest;
	}

	public String GetOSType() {
		return mOSType;
	}

	public String GetAppVersion() {
		return mAppVersion;
	}

	public String GetAppUrl() {
		return mAppUrl;
	}

	public String GetFileUpload() {
		return mFileUpload;
	}

	public String GetImageUpload() {
		return mImageUpload;
	}

	public String GetNoteCount() {
		return mNoteCount;
	}

	public String GetTalkCount() {
		return mTalkCount;
	}

	public String GetNoticeCount() {
		return mNoticeCount;
	}

	public String GetTelCount() {
		return mTelCount;
	}

	public String GetExchange() {
		return mExchange;
	}

	public String GetVideoCall() {
		return mVideoCall;
	}

	public String GetVideoConference() {
		return mVideoConference;
	}

	public String GetFmcUse() {
		return mFmcUse;
	}

	public String GetFmsUse() {
		return mFmsUse;
	}
}
