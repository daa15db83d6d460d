package com.sydedex.smartie.im;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.smartie.common.CfxNetwork;
import com.sydedex.smartie.common.CfxNetworkMonitor;
import com.sydedex.smartie.common.CfxPhone;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.FmcInfoPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ProvisionPacket;

/**
 * The launcher. Binds UCService, signs in and then hosts the main tabs (organisation, my groups,
 * history, dialer, settings). It is the service's only client, so it also handles everything the
 * service reports: unread counts, toasts, the VoIP account and lost connections.
 *
 * Sign-in: provision once (the provisioning server names the active server and the auth type),
 * connect to the active server, ask for what is missing (account, company code and password for
 * the ID auth type; account, phone number and PIN for the PIN auth type, whose password then comes
 * from the server), then setup-auth (login token), digest, custom login and the XMPP login.
 */
public class MainActivity extends ClientTabActivity {
	private final String LOG_TAG = getClass().getName();

	static final int STEP_NONE		= 0;	// idle: not started, or waiting to retry
	static final int STEP_PROVISION	= 1;	// connecting to or waiting for the provisioning server
	static final int STEP_CONNECT	= 2;	// connecting to the active server
	static final int STEP_INPUT		= 3;	// a certification dialog waits for the user
	static final int STEP_PIN		= 4;	// PIN requested, PIN or password asked for
	static final int STEP_LOGIN		= 5;	// setup-auth, digest, custom login, XMPP login
	static final int STEP_DONE		= 6;	// signed in

	static final String PREF_AUTH_TYPE = "auth_type";	// the provisioned auth type, kept in Preferences.pref
	static final String AUTH_TYPE_PIN = "PIN";
	static final long RECONNECT_DELAY = 30 * 1000;
	/** Sent by lo_setup: Exit and Auto start off stop messaging, Auto start on starts it. */
	static final String ACTION_MSG_START = "action_tongyang_msg_start";
	static final String ACTION_MSG_STOP = "action_tongyang_msg_stop";

	GlobalStorage mStorage = new GlobalStorage();
	Handler mHandler = new Handler();
	CfxNetworkMonitor mNetworkMonitor = null;
	CustomDialog_CertificationPassword mDialog_Id = null;
	CustomDialog_Certification mDialog_Pin = null;
	CustomDialog_LockCode mDialog_Lock = null;
	TabHost mTabHost = null;
	int mStep = STEP_NONE;
	/** Set by the first sign-in; from then on a lost connection signs in again by itself. */
	boolean mbSignedIn = false;
	String mAccount = "";
	String mPassword = "";
	String mPhoneNumber = "";
	/** A PIN request (MSG_CREATE_PIN or MSG_PIN_CHECK) that waits for the connection, and its PIN. */
	int mPendingPin = 0;
	String mPendingPinValue = null;

	Runnable mReconnect = new Runnable() {
		public void run() {
			if (mbSignedIn && mStep == STEP_NONE) Reconnect();
		}
	};

	BroadcastReceiver mMessagingReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (ACTION_MSG_STOP.equals(intent.getAction())) StopMessaging();
			else if (mStep == STEP_NONE && !mbSignedIn) StartMessaging();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_main);
		mStorage.init(this);

		mAccount = mStorage.getAccount();
		mPassword = mStorage.getPassword();
		mPhoneNumber = mStorage.getPhoneNumber();
		if (mPhoneNumber.length() == 0) mPhoneNumber = CfxPhone.GetMyPhoneNumber(this);
		mStorage.setPhoneNumber(mPhoneNumber);	// C2dm_BroadcastReceiver sends it with the push id
		UCService.mCheckAuthType = GlobalStorage.mPrefs.getString(PREF_AUTH_TYPE, UCService.mCheckAuthType);

		VoipModule.Init(this);
		mDialog_Id = new CustomDialog_CertificationPassword(this, R.style.Transparency_dialog);
		mDialog_Pin = new CustomDialog_Certification(this, R.style.Transparency_dialog);
		mDialog_Lock = new CustomDialog_LockCode(this, R.style.Transparency_dialog);

		// The first report is the current state, before any sign-in, so it is ignored.
		mNetworkMonitor = new CfxNetworkMonitor(this);
		mNetworkMonitor.setOnChangeNetworkStatusListener(new CfxNetworkMonitor.OnChangeNetworkStatusListener() {
			public void OnChanged(int type, NetworkInfo.State status) {
				if (status == NetworkInfo.State.CONNECTED && mbSignedIn
						&& (mStep == STEP_NONE || (mStep == STEP_DONE && !IsConnected()))) {
					Reconnect();
				}
			}
		});
		registerReceiver(mNetworkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter messaging = new IntentFilter(ACTION_MSG_START);
		messaging.addAction(ACTION_MSG_STOP);
		registerReceiver(mMessagingReceiver, messaging);

		ShowProgress(getString(R.string.login_ing));
		// Sign-in starts when the service confirms the registration (MSG_REGISTER_CLIENT_OK). The
		// "withpush" extra of the starting intent is applied once signed in. A stored app lock code
		// is asked for first.
		if (mStorage.getLocalPassword().length() > 0) mDialog_Lock.show();
		else doBindService();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ApplyPush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStorage.setActivityStatus(true);	// C2DM shows no toast while this is in front
	}

	@Override
	protected void onPause() {
		mStorage.setActivityStatus(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mReconnect);
		unregisterReceiver(mNetworkMonitor);
		unregisterReceiver(mMessagingReceiver);
		mDialog_Id.dismiss();
		mDialog_Pin.dismiss();
		mDialog_Lock.dismiss();
		mStorage.setActivityStatus(false);
		doUnbindService();
		super.onDestroy();
	}

	@Override
	void messageHandler(Message msg) {
		switch (msg.what) {
		case UCService.MSG_REGISTER_CLIENT_OK:
			if (mStep == STEP_NONE && !mbSignedIn) {
				// The service may still be signed in from an earlier MainActivity.
				if (mStorage.getServiceLogin() && IsConnected()) OnSignedIn();
				else StartSignIn();
			}
			break;
		case UCService.MSG_CONNECTION_SUCCESS:
			OnConnected((Bundle) msg.obj);
			break;
		case UCService.MSG_CONNECTION_FAILED:
			if (mbSignedIn) {
				// Lost connection: try again later, or as soon as the network is back.
				mStep = STEP_NONE;
				HideProgress();
				Toast.makeText(this, getString(R.string.tong_network_check), Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
			}
			else {
				ShowCertification(getString(R.string.tong_network_check));
			}
			break;
		case UCService.MSG_CREATE_PIN_SUCCESS:
			ShowPinDialog(true, getString(R.string.tong_pin_msg1));
			break;
		case UCService.MSG_CREATE_PIN_FAILED:
			ShowCertification(getString(R.string.wrong_username));
			break;
		case UCService.MSG_PIN_CHECK_SUCCESS: {
			// The PIN proves the phone; the account's password comes from the server (reg1).
			Bundle b = new Bundle();
			b.putString("account", mAccount);
			SendMessageToService(UCService.MSG_GET_PASSWORD, 0, 0, b);
			break;
		}
		case UCService.MSG_PIN_CHECK_FAILED:
			ShowPinDialog(true, getString(R.string.tong_pin_msg2));
			break;
		case UCService.MSG_GET_PASSWORD_OK:
			mPassword = mStorage.getPassword();
			SetupAuth();
			break;
		case UCService.MSG_SET_SETUPAUTH_SUCCESS:
			mStorage.setLoginToken((String) msg.obj);
			UCService.SendGetDigest();
			break;
		case UCService.MSG_GET_DIGEST_SUCCESS:
			UCService.SendLogin(mStorage.getLoginToken(), mPassword, (String) msg.obj);
			break;
		case UCService.MSG_CFX_LOGIN_SUCCESS:
			mStorage.setAccount(mAccount);
			mStorage.setPassword(mPassword);
			SendMessageToService(UCService.MSG_LOGIN, 0, 0, null);
			break;
		case UCService.MSG_LOGIN_OK:
			OnSignedIn();
			break;
		case UCService.MSG_GET_PASSWORD_FAILED:
		case UCService.MSG_SET_SETUPAUTH_FAILED:
		case UCService.MSG_GET_DIGEST_FAILED:
		case UCService.MSG_CFX_LOGIN_FAILED:
		case UCService.MSG_LOGIN_FAILED:
			// Refused: ask again on a fresh connection (a failed XMPP login leaves the stream unusable).
			mPassword = "";
			DropConnection();
			ShowCertification(getString(R.string.first_launch_bad_login_password));
			break;
		case UCService.MSG_UPDATE_NEWMESSAGE_COUNT:
			UpdateCounts((String) msg.obj);
			break;
		case UCService.MSG_PUSH_TOAST:
			Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case UCService.MSG_VOIP_SETTING:
			VoipSetting(msg.arg1 == 1 ? msg.obj : null);
			break;
		case UCService.MSG_SERVER_DISCONNECT:
			// Closing an earlier connection (provisioning, a refused sign-in) is reported too,
			// seconds later: only a loss of the connection in use counts.
			if (!IsConnected() && mStep != STEP_INPUT && mStep != STEP_NONE) Reconnect();
			break;
		case UCService.MSG_SERVER_DISCONNECT_BY_SERVER:
			if (mStep != STEP_INPUT) Reconnect();
			break;
		default:
			break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Sign-in

	static boolean IsConnected() {
		return UCService.mConnection != null && UCService.mConnection.isConnected();
	}

	static boolean IsPinAuth() {
		return AUTH_TYPE_PIN.equalsIgnoreCase(UCService.mCheckAuthType);
	}

	/** Provisions first if that was never done, otherwise connects to the active server. */
	void StartSignIn() {
		ShowProgress(getString(R.string.login_ing));
		DropConnection();
		if (mStorage.getCheckProvision()) {
			ConnectActive();
		}
		else {
			mStep = STEP_PROVISION;
			Connect(UCService.mProvisionConnectURL, mStorage.getActiveServerPort());
		}
	}

	void Reconnect() {
		mHandler.removeCallbacks(mReconnect);
		mStorage.setServiceLogin(false);
		StartSignIn();
	}

	void ConnectActive() {
		mStep = STEP_CONNECT;
		String ip = mStorage.getActiveServerIP();
		Connect(ip.length() > 0 ? ip : UCService.mProvisionConnectURL, mStorage.getActiveServerPort());
	}

	void Connect(String _ip, int _port) {
		Bundle b = new Bundle();
		b.putString("ip", _ip);
		b.putInt("port", _port);
		SendMessageToService(UCService.MSG_CONNECTION, 0, 0, b);
	}

	/**
	 * UCService reuses mConnection while it is set, so it is cleared before connecting elsewhere.
	 * The old one is closed off the main thread: the service's connection listener sleeps there.
	 */
	static void DropConnection() {
		final Connection old = UCService.mConnection;
		UCService.mConnection = null;
		if (old == null) return;
		new Thread(new Runnable() {
			public void run() {
				try {
					old.disconnect();
				}
				catch (Exception e) {}
			}
		}).start();
	}

	/** Closes the connection, keeps it closed (no sign-in by itself) and stops the service. */
	void StopMessaging() {
		mbSignedIn = false;
		mStep = STEP_NONE;
		mHandler.removeCallbacks(mReconnect);
		mStorage.setServiceLogin(false);
		DropConnection();
		stopService(new Intent(this, UCService.class));
	}

	/** Starts the service again and signs in with the stored account. */
	void StartMessaging() {
		mAccount = mStorage.getAccount();
		mPassword = mStorage.getPassword();
		startService(new Intent(this, UCService.class));
		StartSignIn();
	}

	/** True when connected to the provisioned server; otherwise starts over and returns false. */
	boolean EnsureConnected() {
		if (mStorage.getCheckProvision() && IsConnected()) return true;
		StartSignIn();
		return false;
	}

	void OnConnected(Bundle _b) {
		if (mStep == STEP_PROVISION) {
			// The service does not handle this reply; it arrives on the connection's reader thread.
			UCService.mConnection.addPacketListener(new PacketListener() {
				public void processPacket(final Packet _p) {
					mHandler.post(new Runnable() {
						public void run() {
							RecvProvision((ProvisionPacket) _p);
						}
					});
				}
			}, new PacketTypeFilter(ProvisionPacket.class));
			UCService.SendProvision(mAccount, "", "", "", UCService.mCheckAuthType, UCService.mCompaynCode);
		}
		else if (mStep == STEP_CONNECT) {
			// The organisation screens open their own connections to the same server.
			UCService.mStandardConnectURL = _b.getString("ip");
			UCService.mStandardConnectPort = _b.getInt("port");
			if (mPendingPin != 0) SendPin(mPendingPin, mPendingPinValue);
			else if (mAccount.length() > 0 && mPassword.length() > 0) SetupAuth();
			else ShowCertification(null);
		}
	}

	/** Keeps what the provisioning server gives, then connects to the active server it names. */
	void RecvProvision(ProvisionPacket _p) {
		if (mStep != STEP_PROVISION) return;
		DropConnection();
		if (_p.getType() == IQ.Type.ERROR) {
			ShowCertification(getString(R.string.initial_config_error));
			return;
		}
		if (_p.GetServerIP().length() > 0) mStorage.setActiveServerIP(_p.GetServerIP());
		if (_p.GetServerPort().matches("[0-9]+")) mStorage.setActiveServerPort(_p.GetServerPort());
		mStorage.setUseSSL(_p.GetSSL());
		mStorage.setLoginBGImage(_p.GetLogImage());
		mStorage.setUseFmcDialer(_p.GetFmcUse());
		mStorage.setUseFmsDialer(_p.GetFmsUse());
		mStorage.setDefaultDepartLocation(_p.GetDefaultDepartLocation());
		if (_p.GetAuthType().length() > 0) {
			UCService.mCheckAuthType = _p.GetAuthType();
			GlobalStorage.mPrefs.edit().putString(PREF_AUTH_TYPE, UCService.mCheckAuthType).commit();
		}
		UCService.mbSSL = mStorage.getUseSSL();
		mStorage.setCheckProvision(true);
		ConnectActive();
	}

	/** The PIN auth type: account and phone number, answered with a PIN by text message. */
	void RequestPin(String _account, String _phonenumber) {
		mAccount = _account;
		mPhoneNumber = _phonenumber;
		mPassword = "";
		mStorage.setPhoneNumber(_phonenumber);
		SendPin(UCService.MSG_CREATE_PIN, null);
	}

	/** MSG_CREATE_PIN, or MSG_PIN_CHECK with the PIN. */
	void SendPin(int _what, String _pin) {
		mPendingPin = _what;
		mPendingPinValue = _pin;
		if (!EnsureConnected()) return;	// sent from OnConnected
		mPendingPin = 0;
		mStep = STEP_PIN;
		ShowProgress(getString(R.string.login_ing));
		Bundle b = new Bundle();
		b.putString("account", mAccount);
		b.putString("phonenumber", mPhoneNumber);
		if (_pin != null) b.putString("pin", _pin);
		SendMessageToService(_what, 0, 0, b);
	}

	/** The ID auth type. Another company code means provisioning again. */
	void SignInWithId(String _account, String _companycode, String _password) {
		mAccount = _account;
		mPassword = _password;
		if (!_companycode.equals(UCService.mCompaynCode)) {
			UCService.mCompaynCode = _companycode;
			mStorage.setCheckProvision(false);
		}
		if (EnsureConnected()) SetupAuth();
	}

	void SetupAuth() {
		mStep = STEP_LOGIN;
		ShowProgress(getString(R.string.login_ing));
		mStorage.setAccount(mAccount);	// the service builds the sender JID from it
		String ip = CfxNetwork.GetLocalIpAddress();
		String mac = CfxNetwork.GetWifiMacAddress(this);
		UCService.SendSetupAuth(mAccount, mPassword, UCService.mResource, ip == null ? "" : ip, CfxPhone.GetOperatorName(this),
				"M", mac == null ? "" : mac, "", "", mStorage.getC2dmAuth());
	}

	void OnSignedIn() {
		mStep = STEP_DONE;
		mbSignedIn = true;
		HideProgress();
		if (mTabHost == null) InitTabs();
		mStorage.setCompanyName(UCService.mCompanyName);
		sendBroadcast(new Intent(UCService.ACTION_START_APPLICATION));
		UCService.SendGetNoteChatList();
		UCService.SetNewMessageCount();
		RegisterC2dm();
		ApplyPush();
	}

	/**
	 * Asks for what sign-in lacks, in the dialog of the auth type, with the reason of a failure
	 * (null: the dialog's own explanation), so the user can try again.
	 */
	void ShowCertification(String _message) {
		if (_message != null) Log.i(LOG_TAG, "sign-in failed at step " + mStep + ": " + _message);
		if (IsPinAuth()) {
			ShowPinDialog(false, _message);
			return;
		}
		mStep = STEP_INPUT;
		HideProgress();
		mDialog_Id.Show(_message);
	}

	void ShowPinDialog(boolean _pin, String _message) {
		mPendingPin = 0;
		mStep = STEP_INPUT;
		HideProgress();
		mDialog_Pin.Show(_pin, _message);
	}

	void RegisterC2dm() {
		try {
			Intent reg = new Intent("com.google.android.c2dm.intent.REGISTER");
			reg.setPackage("com.google.android.gsf");
			reg.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			reg.putExtra("sender", mStorage.getC2dmAccount());
			startService(reg);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "C2DM register: " + e.getMessage());
		}
	}

	/** "withpush": true for a message or memo push (show the history tab), false for a call push. */
	void ApplyPush() {
		Intent i = getIntent();
		if (!mbSignedIn || i == null || !i.hasExtra("withpush")) return;
		boolean withpush = i.getBooleanExtra("withpush", true);
		i.removeExtra("withpush");
		if (withpush) {
			mTabHost.setCurrentTabByTag("record");
		}
		else if (UCService.mbRecvFmcInfo && mStorage.getUseFMC()) {
			VoipModule.StartIMS();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// What the service reports after sign-in

	/** "chat,memo,announcement" unread counts, shown on the history screen's tabs. */
	void UpdateCounts(String _counts) {
		String[] c = _counts.split(",");
		if (c.length < 3) return;
		UCService.mNewMessageCount = c[0];
		UCService.mNewMemoCount = c[1];
		UCService.mNewAnnouncementCount = c[2];
		if (UCService.mTVCountMessage != null) UCService.mTVCountMessage.setText(c[0]);
		if (UCService.mTVCountMemo != null) UCService.mTVCountMemo.setText(c[1]);
		if (UCService.mTVCountAnnouncements != null) UCService.mTVCountAnnouncements.setText(c[2]);
	}

	/** The VoIP (FMC) account, or null when the server had none. lo_setup_voip waits for the broadcast. */
	void VoipSetting(Object _packet) {
		if (!(_packet instanceof FmcInfoPacket)) {
			sendBroadcast(new Intent(UCService.ACTION_IN_FMCINFO_ERROR));
			return;
		}
		FmcInfoPacket p = (FmcInfoPacket) _packet;
		mStorage.setFMCNumber(p.getFmcNumber());
		mStorage.setFMCPassword(p.getFmcPassword());
		// The packet has no display name: the own profile's name, else the SIP id.
		mStorage.setFMCDisplayName(mStorage.getMyName().length() > 0 ? mStorage.getMyName() : p.getFmcID());
		mStorage.setFMCDomain(p.getDomain().length() > 0 ? p.getDomain() : p.getFmcServerIP());
		mStorage.setFMCServerIP(p.getFmcServerIP());
		UCService.mbRecvFmcInfo = true;
		try {
			VoipModule.SetVoipInfo(p);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "VoIP account: " + e.getMessage());
			sendBroadcast(new Intent(UCService.ACTION_IN_FMCINFO_ERROR));
			return;
		}
		if (mStorage.getUseFMC()) {
			VoipModule.mbUseFMC = true;
			VoipModule.StartIMS();
		}
		sendBroadcast(new Intent(UCService.ACTION_IN_FMCINFO_MESSAGE));
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Screen

	void InitTabs() {
		mTabHost = getTabHost();
		AddTab("organization", R.drawable.tab_button_organization, R.string.tong_organization, lo_organization.class);
		AddTab("mygroup", R.drawable.tab_button_mygroup, R.string.mygroup, lo_mygroup.class);
		AddTab("record", R.drawable.tab_button_record, R.string.histroy, lo_record.class);
		AddTab("phonebook", R.drawable.tab_button_dial, R.string.phonebook, lo_phonebook.class);
		AddTab("setup", R.drawable.tab_button_setup, R.string.tong_setting, lo_setup.class);
		// The dialer is created first: it starts the SIP service and hears its registration for the whole run.
		mTabHost.setCurrentTabByTag("phonebook");
		mTabHost.setCurrentTab(0);
	}

	void AddTab(String _tag, int _icon, int _name, Class<?> _screen) {
		View v = LayoutInflater.from(this).inflate(R.layout.tabicon, null);
		((ImageView) v.findViewWithTag("icon")).setImageResource(_icon);
		((TextView) v.findViewWithTag("name")).setText(_name);
		mTabHost.addTab(mTabHost.newTabSpec(_tag).setIndicator(v).setContent(new Intent(this, _screen)));
	}

	void ShowProgress(String _text) {
		((TextView) findViewById(R.id.main_progress_text)).setText(_text);
		findViewById(R.id.mainactivity_loading).setVisibility(View.VISIBLE);
	}

	void HideProgress() {
		findViewById(R.id.mainactivity_loading).setVisibility(View.GONE);
	}

	static String GetText(Dialog _d, int _id) {
		return ((EditText) _d.findViewById(_id)).getText().toString().trim();
	}

	/** Sign-in for the ID auth type: account, company code and password. */
	class CustomDialog_CertificationPassword extends Dialog implements View.OnClickListener {
		public CustomDialog_CertificationPassword(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_certification_password);
			setCancelable(false);
			findViewById(R.id.dialog_certi_pwd_bt_ok).setOnClickListener(this);
			findViewById(R.id.dialog_certi_pwd_bt_cancel).setOnClickListener(this);
			View create = findViewById(R.id.dialog_certi_pwd_bt_create_account);
			create.setOnClickListener(this);
			create.setVisibility(UCService.mbCreateAccount ? View.VISIBLE : View.GONE);
		}

		void Show(String _message) {
			((EditText) findViewById(R.id.dialog_cert_pwd_et_account)).setText(mAccount);
			((EditText) findViewById(R.id.dialog_cert_pwd_et_companycode)).setText(UCService.mCompaynCode);
			((EditText) findViewById(R.id.dialog_cert_pwd_et_password)).setText(mPassword);
			SetMessage(_message != null ? _message : getString(R.string.first_login_explanation));
			show();
		}

		void SetMessage(String _message) { ((TextView) findViewById(R.id.dialog_certi_pwd_vt_message)).setText(_message); }

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_certi_pwd_bt_ok:
				String account = GetText(this, R.id.dialog_cert_pwd_et_account);
				String code = GetText(this, R.id.dialog_cert_pwd_et_companycode);
				String password = GetText(this, R.id.dialog_cert_pwd_et_password);
				if (account.length() == 0 || password.length() == 0 || code.length() == 0) {
					SetMessage(getString(R.string.first_launch_no_login_password));
				}
				else {
					hide();
					SignInWithId(account, code, password);
				}
				break;
			case R.id.dialog_certi_pwd_bt_create_account:
				startActivity(new Intent(MainActivity.this, lo_create_account.class));
				break;
			case R.id.dialog_certi_pwd_bt_cancel:
				dismiss();
				finish();
				break;
			}
		}
	}

	/** The app lock code on the settings keypad (dialog_set_password); sign-in starts once it is right. */
	class CustomDialog_LockCode extends Dialog implements View.OnClickListener {
		final int[] mDigits = { R.id.dialog_set_password_bt0, R.id.dialog_set_password_bt1, R.id.dialog_set_password_bt2,
				R.id.dialog_set_password_bt3, R.id.dialog_set_password_bt4, R.id.dialog_set_password_bt5,
				R.id.dialog_set_password_bt6, R.id.dialog_set_password_bt7, R.id.dialog_set_password_bt8,
				R.id.dialog_set_password_bt9 };
		final int[] mBoxes = { R.id.dialog_setpassword_codebox_01, R.id.dialog_setpassword_codebox_02,
				R.id.dialog_setpassword_codebox_03, R.id.dialog_setpassword_codebox_04 };
		String mCode = "";

		public CustomDialog_LockCode(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_set_password);
			setCancelable(false);
			for (int id : mDigits) findViewById(id).setOnClickListener(this);
			findViewById(R.id.dialog_set_password_btx).setOnClickListener(this);
			findViewById(R.id.dialog_set_password_bt_cancel).setOnClickListener(this);
			((TextView) findViewById(R.id.dialog_setpassword_tv_title)).setText(R.string.tong_msg9);
			SetMessage(R.string.tong_msg13);
		}

		void SetMessage(int _message) { ((TextView) findViewById(R.id.dialog_setpassword_tv_message)).setText(_message); }

		public void onClick(View v) {
			if (v.getId() == R.id.dialog_set_password_bt_cancel) {
				dismiss();
				finish();
				return;
			}
			if (v.getId() == R.id.dialog_set_password_btx) {
				if (mCode.length() > 0) mCode = mCode.substring(0, mCode.length() - 1);
			}
			else {
				for (int i = 0; i < mDigits.length; i++) if (mDigits[i] == v.getId()) mCode += i;
			}
			if (mCode.length() == 4) {
				if (mCode.equals(mStorage.getLocalPassword())) {
					dismiss();
					doBindService();
				}
				else SetMessage(R.string.tong_msg16);
				mCode = "";
			}
			for (int i = 0; i < mBoxes.length; i++)
				((ImageView) findViewById(mBoxes[i])).setImageResource(i < mCode.length() ? R.drawable.login_codebox_check : R.drawable.login_codebox);
		}
	}

	/** Sign-in for the PIN auth type: first account and phone number, then the PIN. */
	class CustomDialog_Certification extends Dialog implements View.OnClickListener {
		boolean mbPin = false;

		public CustomDialog_Certification(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_certification);
			setCancelable(false);
			findViewById(R.id.dialog_certi_bt_ok).setOnClickListener(this);
			findViewById(R.id.dialog_certi_bt_cancel).setOnClickListener(this);
		}

		/** _pin false: account and phone number; true: the PIN goes in the phone number's field. */
		void Show(boolean _pin, String _message) {
			mbPin = _pin;
			EditText account = (EditText) findViewById(R.id.dialog_cert_et_account);
			EditText number = (EditText) findViewById(R.id.dialog_cert_et_phonenumber);
			account.setText(mAccount);
			account.setEnabled(!_pin);
			number.setText(_pin ? "" : mPhoneNumber);
			number.setHint(_pin ? R.string.Dont_HaveCertification : R.string.Profile_phonenumber);
			SetMessage(_message != null ? _message : getString(R.string.first_launch_message));
			show();
		}

		void SetMessage(String _message) { ((TextView) findViewById(R.id.dialog_certi_vt_message)).setText(_message); }

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_certi_bt_ok:
				String account = GetText(this, R.id.dialog_cert_et_account);
				String value = GetText(this, R.id.dialog_cert_et_phonenumber);
				if (mbPin && value.length() == 0) {
					SetMessage(getString(R.string.Dont_HaveCertification));
				}
				else if (account.length() == 0 || value.length() == 0) {
					SetMessage(getString(R.string.Dont_HaveNumber));
				}
				else {
					hide();
					if (mbPin) SendPin(UCService.MSG_PIN_CHECK, value);
					else RequestPin(account, value);
				}
				break;
			case R.id.dialog_certi_bt_cancel:
				dismiss();
				finish();
				break;
			}
		}
	}
}
