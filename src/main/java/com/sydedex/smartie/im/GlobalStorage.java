/*
 * Wraps one shared SharedPreferences file with typed getters and setters for account, login,
 * server, call and feature settings. init must run first: it loads the file once into the static
 * mPrefs, so every GlobalStorage instance reads and writes the same store. Each setter opens an
 * editor, writes one key and commits synchronously. Getters fall back to a fixed default when a
 * key is absent. Setters from setServiceState onward skip the write when init has not run, while
 * earlier setters and all getters need mPrefs already set.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalStorage {
	/**
	 * Static and assigned only by init, so the store is shared by every instance; it stays null
	 * until the first init call.
	 */
	public static SharedPreferences mPrefs = null; 
	public final String PREF_FILE_NAME ="Preferences.pref";
	/**
	 * Key under which getServiceState and setServiceState keep the service state code.
	 */
	private final String SERVICE_STATE_KEY = "service key";
	/**
	 * The SERVICE_STATE_* values are instance constants, not static; STARTED (0) is also what
	 * getServiceState returns when nothing has been stored.
	 */
	public final int SERVICE_STATE_STARTED = 0;
	public final int SERVICE_STATE_RUNNING = 1;
	public final int SERVICE_STATE_STOPPED = 2;
	/**
	 * FAILED uses -1, outside the 0 to 2 range of the other states.
	 */
	public final int SERVICE_STATE_FAILED = -1;
	
	/**
	 * Package-private constructor; instances carry no state of their own besides the constants,
	 * since mPrefs is static.
	 */
	GlobalStorage() {
		
	}
	
	/**
	 * Opens the preferences only while mPrefs is still null, so later calls reuse the file opened
	 * through the first caller's Context; the result is always 0.
	 */
	public int init(Context context) {
		if ( mPrefs == null  ) {
			mPrefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		}
		return 0;
	}
	
	public String getC2dmAccount() {
		// Returns an empty string when the key is absent; the other string getters here use the
		// same fallback.
		return new String(mPrefs.getString("c2dmaccount", ""));
	}

	public void setC2dmAccount(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("c2dmaccount", _value);
		// commit writes to storage synchronously; its boolean success result is discarded here and
		// in every other setter.
		ed.commit();
	}
	
	public String getC2dmAuth() {
		return new String(mPrefs.getString("c2dmauth", ""));
	}

	public void setC2dmAuth(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("c2dmauth", _value);
		ed.commit();
	}
	
	public boolean getActivityStatus() {
		// False until setActivityStatus(true) has been stored.
		return mPrefs.getBoolean("mainactivity", false);
	}

	public void setActivityStatus(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("mainactivity", _value);
		ed.commit();
	}
	
	public String getAppVersionFromServer() {
		return new String(mPrefs.getString("appversion_server", ""));
	}

	public void setAppVersionFromServer(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("appversion_server", _value);
		ed.commit();
	}
	
	public String getCompanyName() {
		return new String(mPrefs.getString("company_name",""));
	}

	public void setCompanyName(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("company_name", _value);
		ed.commit();
	}

	public boolean getUseFMC() {
		// Defaults to true, unlike most boolean flags here, so FMC use stays on until false is
		// stored.
		return mPrefs.getBoolean("use_fmc", true);
	}

	public void SetUseFMC(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("use_fmc", _value);
		ed.commit();
	}
	
	public boolean getAutoRecall() {
		// Auto recall is off by default; the delay is kept under its own key and read by
		// getAutoRecallDelay.
		return mPrefs.getBoolean("auto_recall", false);
	}

	public void SetAutoRecall(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("auto_recall", _value);
		ed.commit();
	}
	
	public int getAutoRecallDelay() {
		// Defaults to 15 when no delay has been stored.
		return mPrefs.getInt("auto_recall_delay", 15);
	}
	
	public void SetAutoRecallDelay(int _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("auto_recall_delay", _value);
		ed.commit();
	}
	
	public boolean getAutoAnswer() {
		// auto_answer, auto_answer_audio and auto_answer_video are three independent keys, each
		// false until set.
		return mPrefs.getBoolean("auto_answer", false);
	}

	public void setAutoAnswer(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("auto_answer", _value);
		ed.commit();
	}
	
	public boolean getAutoAnswerAudio() {
		return mPrefs.getBoolean("auto_answer_audio", false);
	}

	public void setAutoAnswerAudio(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("auto_answer_audio", _value);
		ed.commit();
	}
	
	public boolean getAutoAnswerVideo() {
		return mPrefs.getBoolean("auto_answer_video", false);
	}

	public void setAutoAnswerVideo(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("auto_answer_video", _value);
		ed.commit();
	}
	
	public String getFMCNumber() {
		return new String(mPrefs.getString("FMC_NUMBER",""));
	}

	public void setFMCNumber(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("FMC_NUMBER", _value);
		ed.commit();
	}

	public String getFMCPassword() {
		return new String(mPrefs.getString("FMC_PASSWORD",""));
	}

	public void setFMCPassword(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("FMC_PASSWORD", _value);
		ed.commit();
	}

	public String getFMCDisplayName() {
		return new String(mPrefs.getString("FMC_DISPLAY_NAME",""));
	}

	public void setFMCDisplayName(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("FMC_DISPLAY_NAME", _value);
		ed.commit();
	}

	public String getFMCDomain() {
		return new String(mPrefs.getString("FMC_DOMAIN",""));
	}

	public void setFMCDomain(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("FMC_DOMAIN", _value);
		ed.commit();
	}

	public String getFMCServerIP() {
		return new String(mPrefs.getString("FMC_SERVERIP",""));
	}

	public void setFMCServerIP(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("FMC_SERVERIP", _value);
		ed.commit();
	}

	
	public String getAccount() {
		return new String(mPrefs.getString("account",""));
	}

	public void setAccount(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("account", _value);
		ed.commit();
	}
	
	public void setPhoneNumber(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("phonenumber", _value);
		ed.commit();
	}

	public String getPhoneNumber() {
		return new String(mPrefs.getString("phonenumber",""));
	}
	
	public String getSendImagePath() {
		return new String(mPrefs.getString("sendimagepath",""));
	}

	public void setSendImagePath(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("sendimagepath", _value);
		ed.commit();
	}
	
	public String getJID() {
		return new String(mPrefs.getString("jid",""));
	}

	public void setJID(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("jid", _value);
		ed.commit();
	}

	public String getLocalPassword() {
		return new String(mPrefs.getString("localpassword",""));
	}

	public void setLocalPassword(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("localpassword", _value);
		ed.commit();
	}
	
	public String getPassword() {
		return new String(mPrefs.getString("password",""));
	}

	public void setPassword(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("password", _value);
		ed.commit();
	}
	
	public void setAuthPassword(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("auth_password", _value);
		ed.commit();
	}
	
	public String getAuthPassword() {
		return new String(mPrefs.getString("auth_password", ""));
	}

	public String getMyName() {
		return new String(mPrefs.getString("myname",""));
	}

	public void setMyName(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("myname", _value);
		ed.commit();
	}
	
	public String getMyDepartName() {
		return new String(mPrefs.getString("mydepartname",""));
	}

	public void setMyDepartName(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("mydepartname", _value);
		ed.commit();
	}
	
	public String getMyPositionName() {
		return new String(mPrefs.getString("mypositionname",""));
	}

	public void setMyPositionName(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("mypositionname", _value);
		ed.commit();
	}

	public String getMyImageLink() {
		return new String(mPrefs.getString("myimagelink",""));
	}

	public void setMyImageLink(String _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("myimagelink", _value);
		ed.commit();
	}
	
	public int getNetworkType() {
		// -1 marks that no network type has been stored yet.
		return mPrefs.getInt("networktype", -1);
	}

	public void setNetworkType(int _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("networktype", _value);
		ed.commit();
	}
	
	public boolean getServiceLogin() {
		return mPrefs.getBoolean("service_login", false);
	}
	
	public void setServiceLogin(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("service_login", _value);
		ed.commit();
	}

	public long getLastPasswordInput() {
		// Returns 0 when nothing has been stored under this key.
		return mPrefs.getLong("lastpassword_input", 0);
	}
	
	public void setLastPasswordInput(long _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putLong("lastpassword_input", _value);
		ed.commit();
	}
	
	public boolean getServiceConnected() {
		return mPrefs.getBoolean("service_connected", false);
	}
	
	public void setServiceConnected(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("service_connected", _value);
		ed.commit();
	}
	
	public boolean getServiceReconnecting() {
		return mPrefs.getBoolean("service_reconnecting", false);
	}
	
	/**
	 * Pairs with getServiceReconnecting; both use the service_reconnecting key.
	 */
	public void setServiceReconnectiong(boolean _value) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("service_reconnecting", _value);
		ed.commit();
	}

	public int getServiceState() {
		// Returns SERVICE_STATE_STARTED (0) when no state has been stored, for example before the
		// first setServiceState call on this file.
		return mPrefs.getInt(SERVICE_STATE_KEY, SERVICE_STATE_STARTED);	
	}
	
	public void setServiceState(int _vaule) {
		// From here on, setters check mPrefs and silently do nothing before init instead of
		// throwing.
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(SERVICE_STATE_KEY, _vaule );
			ed.commit();
		}
	}

	public int getSearchType() {
		// Search type 0 is returned when none has been stored.
		return mPrefs.getInt("searchtype", 0);
	}
	
	public void setSearchType(int _vaule) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt("searchtype", _vaule );
			ed.commit();
		}
	}
	
	public int getMemoDBVersion() {
		// 0 means no memo database version has been stored.
		return mPrefs.getInt("dbversion", 0);
	}
	
	public void setMemoDBVersion(int _value) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt("dbversion", _value);
			ed.commit();
		}
	}
	
	public void setActiveServerIP(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("active_server_ip", _v);
			ed.commit();
		}
	}
	
	public String getActiveServerIP() {
		// Unlike the earlier string getters, this returns the stored String directly rather than
		// wrapping it in a new String.
		return mPrefs.getString("active_server_ip", "");
	}
	
	public void setActiveServerPort(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// The port arrives as text and is stored as an int. For example, "5222" is stored as
			// 5222, while non-numeric text makes Integer.parseInt throw NumberFormatException, so
			// nothing is committed.
			ed.putInt("active_server_port", Integer.parseInt(_v));
			ed.commit();
		}
	}
	
	public int getActiveServerPort() {
		// Falls back to 5222 when no port has been stored.
		return mPrefs.getInt("active_server_port", 5222);
	}
	
	public void setStandByServerIP(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("stand_by_server_ip", _v);
			ed.commit();
		}
	}
	
	public String getStandByServerIP() {
		return mPrefs.getString("stand_by_server_ip", "");
	}
	
	public void setStandByServerPort(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// Same text-to-int conversion as setActiveServerPort; the read default is also 5222.
			ed.putInt("stand_by_server_port", Integer.parseInt(_v));
			ed.commit();
		}
	}
	
	public int getStandByServerPort() {
		return mPrefs.getInt("stand_by_server_port", 5222);
	}
	
	public void setUseSSL(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// Only "Y" or "N" change the flag. Any other value commits an untouched editor, so the
			// stored setting stays as it was. For example, setUseSSL("y") changes nothing because
			// equals is case-sensitive, and a null argument throws NullPointerException.
			if (_v.equals("Y")) ed.putBoolean("use_ssl", true);
			else if (_v.equals("N")) ed.putBoolean("use_ssl", false);
			ed.commit();
		}
	}
	
	public boolean getUseSSL() {
		// SSL reads as off until "Y" has been stored.
		return mPrefs.getBoolean("use_ssl", false);
	}
	
	public void setLoginBGImage(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("login_background_image", _v);
			ed.commit();
		}
	}
	
	public String getLoginBGImage() {
		return mPrefs.getString("login_background_image", "");
	}
	
	public void setUseFmcDialer(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// Same Y/N rule as setUseSSL, but getUseFmcDialer defaults to true, so an unrecognised
			// value on an empty store leaves the dialer reading as enabled.
			if (_v.equals("Y")) ed.putBoolean("use_fmc_dialer", true);
			else if (_v.equals("N")) ed.putBoolean("use_fmc_dialer", false);
			ed.commit();
		}
	}
	
	public boolean getUseFmcDialer() {
		return mPrefs.getBoolean("use_fmc_dialer", true);
	}
	
	public void setUseFmsDialer(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// Same Y/N rule; this flag reads false when never set.
			if (_v.equals("Y")) ed.putBoolean("use_fms_dialer", true);
			else if (_v.equals("N")) ed.putBoolean("use_fms_dialer", false);
			ed.commit();
		}
	}
	
	public boolean getUseFmsDialer() {
		return mPrefs.getBoolean("use_fms_dialer", false);
	}

	public void setUseVideoCall(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			// Same Y/N rule; video calls read as off until "Y" is stored.
			if (_v.equals("Y")) ed.putBoolean("use_video_call", true);
			else if (_v.equals("N")) ed.putBoolean("use_video_call", false);
			ed.commit();
		}
	}
	
	public boolean getUseVideoCall() {
		return mPrefs.getBoolean("use_video_call", false);
	}
	
	public void setDefaultDepartLocation(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("default_depart_location", _v);
			ed.commit();
		}
	}
	
	public String getDefaultDepartLocation() {
		return mPrefs.getString("default_depart_location", "");
	}
	
	public void setCheckProvision(boolean _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean("check_provision", _v);
			ed.commit();
		}
	}
	
	public boolean getCheckProvision() {
		return mPrefs.getBoolean("check_provision", false);
	}
	
	public void setLoginToken(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("login_token", _v);
			ed.commit();
		}
	}
	
	public String getLoginToken() {
		// Empty string when no login token has been stored.
		return mPrefs.getString("login_token", "");
	}
	
	public void setXmppFrom(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("xmpp_from", _v);
			ed.commit();
		}
	}
	
	public String getXmppFrom() {
		return mPrefs.getString("xmpp_from", "");
	}
	
	public void setAppUrl(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("appurl", _v);
			ed.commit();
		}
	}
	
	public String getAppUrl() {
		return mPrefs.getString("appurl", "");
	}
	
	public void setFileUploadUrl(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("file_upload_url", _v);
			ed.commit();
		}
	}
	
	public String getFileUploadUrl() {
		return mPrefs.getString("file_upload_url", "");
	}
	
	public void setImageUploadUrl(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("image_upload_url", _v);
			ed.commit();
		}
	}
	
	public String getImageUploadUrl() {
		return mPrefs.getString("image_upload_url", "");
	}
	
	public void setMyJID(String _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("my_jid", _v);
			ed.commit();
		}
	}
	
	public String getMyJID() {
		return mPrefs.getString("my_jid", "");
	}
	
	public void setAutoRestart(boolean _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean("auto_restart", _v);
			ed.commit();
		}
	}
	
	public boolean getAutoRestart() {
		// Defaults to true, so auto restart stays on until setAutoRestart(false) is stored.
		return mPrefs.getBoolean("auto_restart", true);
	}
	
	public void setStartAtBoot(boolean _v) {
		if ( mPrefs != null  ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean("start_at_boot", _v);
			ed.commit();
		}
	}
	
	public boolean getStartAtBoot() {
		// Defaults to false until setStartAtBoot(true) is stored.
		return mPrefs.getBoolean("start_at_boot", false);
	}
}
