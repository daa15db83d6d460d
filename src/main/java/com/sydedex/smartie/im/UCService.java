/*
 * Runs one XMPP session for the app as a bound Android service and relays between it and the app's
 * screens. Clients bind, register a reply Messenger and send request codes, which IncomingHandler
 * turns into connect, password, authentication, login and PIN calls; results go back to every
 * registered client through SendMessageToClients. Static Send helpers build IQ requests on the
 * shared mConnection, so recvConnection must have created it first, and most take their sender
 * address from storage. Replies reach MyIQPacketListener, which routes them by namespace to
 * handlers that update the chat, memo, contact and profile stores, refresh open screens, broadcast
 * intents or raise notifications.
 */
package com.sydedex.smartie.im;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.CfxLoginPacket;
import org.jivesoftware.smack.packet.ChatStartPacket;
import org.jivesoftware.smack.packet.CidPacket;
import org.jivesoftware.smack.packet.ConfigPacket;
import org.jivesoftware.smack.packet.FmcInfoPacket;
import org.jivesoftware.smack.packet.FmcInitPacket;
import org.jivesoftware.smack.packet.FmcRegiPacket;
import org.jivesoftware.smack.packet.GetDigestPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.NoteChat1Packet;
import org.jivesoftware.smack.packet.NoteChatListPacket;
import org.jivesoftware.smack.packet.NoteChatNotRecvPacket;
import org.jivesoftware.smack.packet.NoteChatPacket;
import org.jivesoftware.smack.packet.NoteFilePacket;
import org.jivesoftware.smack.packet.NoteFormPacket;
import org.jivesoftware.smack.packet.NoteListPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PinAuthPacket;
import org.jivesoftware.smack.packet.Ping;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.ProvisionPacket;
import org.jivesoftware.smack.packet.PushInfoPacket;
import org.jivesoftware.smack.packet.PushReqPacket;
import org.jivesoftware.smack.packet.RoomAliasPacket;
import org.jivesoftware.smack.packet.SetupAuthPacket;
import org.jivesoftware.smack.packet.VersionPacket;
import org.jivesoftware.smack.packet.orglistPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Most state is static, so screens and static helpers reach the connection, caches and screen
 * references without a binding. Only the handler, the notification manager, the log tag and the
 * connected flag belong to the instance.
 */
public class UCService extends Service{
	private final String LOG_TAG = getClass().getName();
	/**
	 * Set to true by recvConnection once connect() returns without throwing.
	 */
	public boolean mbConnected = false;

	/**
	 * mModuleType picks between these: ASP mode files the user's own chat messages as "me" and
	 * applies the dialer and video flags from the login reply.
	 */
	public static enum ModuleType { ASP, TONGYANG }
	
	/**
	 * Request codes (101, 102, 103, 107, 110, 113, 119, 122, 125) arrive in IncomingHandler; the
	 * rest are reply codes sent out through SendMessageToClients. Clients compare against these
	 * exact integers, so a value must not change on one side only.
	 */
	static final int MSG_BASE 					= 100;
	static final int MSG_REGISTER_CLIENT 		= 101;
	static final int MSG_UNREGISTER_CLIENT 		= 102;
	static final int MSG_CONNECTION 			= 103;
	static final int MSG_CONNECTION_SUCCESS 	= 104;
	static final int MSG_CONNECTION_FAILED 		= 105;
	static final int MSG_REGISTER_CLIENT_OK 	= 106;
	static final int MSG_GET_PASSWORD 			= 107;
	static final int MSG_GET_PASSWORD_OK 		= 108;
	static final int MSG_GET_PASSWORD_FAILED 	= 109;
	static final int MSG_GET_AUTHRESULT 		= 110;
	static final int MSG_GET_AUTHRESULT_OK 		= 111;
	static final int MSG_GET_AUTHRESULT_FAILED 	= 112;
	static final int MSG_LOGIN 					= 113;
	static final int MSG_LOGIN_OK 				= 114;
	static final int MSG_LOGIN_FAILED 			= 115;
	static final int MSG_SEND_MEMO 				= 116;
	static final int MSG_SEND_MEMO_OK 			= 117;
	static final int MSG_SEND_MEMO_FAILED 		= 118;
	static final int MSG_GET_PERSONGROUPMGR 	= 119;
	static final int MSG_GET_PERSONGROUPMGR_OK 	= 120;
	static final int MSG_GET_PERSONGROUPMGR_FAILED 	= 121;
	static final int MSG_CREATE_PIN 			= 122;
	static final int MSG_CREATE_PIN_SUCCESS 	= 123;
	static final int MSG_CREATE_PIN_FAILED 		= 124;
	static final int MSG_PIN_CHECK 				= 125;
	static final int MSG_PIN_CHECK_SUCCESS 		= 126;
	static final int MSG_PIN_CHECK_FAILED 		= 127;
	static final int MSG_DISCONNECTION 			= 128;
	static final int MSG_DISCONNECTION_WITH_CODE = 129;
	static final int MSG_UPDATE_NEWMESSAGE_COUNT = 130;
	static final int MSG_PUSH_TOAST 			= 131;
	static final int MSG_VOIP_SETTING 			= 132;
	static final int MSG_SET_SETUPAUTH 			= 133;
	static final int MSG_SET_SETUPAUTH_SUCCESS 	= 134;
	static final int MSG_SET_SETUPAUTH_FAILED 	= 135;
	static final int MSG_CFX_LOGIN_SUCCESS 		= 136;
	static final int MSG_CFX_LOGIN_FAILED 		= 137;
	static final int MSG_GET_DIGEST_SUCCESS 	= 138;
	static final int MSG_GET_DIGEST_FAILED 		= 139;
	static final int MSG_SERVER_DISCONNECT 		= 140;
	static final int MSG_SERVER_DISCONNECT_BY_SERVER 	= 141;
	
	
	/**
	 * Broadcast receivers match on the string values. ACTION_IN_PUSHREQ_MESSAGE carries the
	 * IN_FMCREQ_MESSAGE string, so a receiver must register that string, not one built from the
	 * constant's name.
	 */
	static final String ACTION_START_APPLICATION = "com.sydedex.smartie.im.action.START_APPLICATION";
	static final String ACTION_IN_CHAT_MESSAGE = "com.sydedex.smartie.im.action.IN_CHAT_MESSAGE";
	static final String ACTION_IN_MEMO_MESSAGE = "com.sydedex.smartie.im.action.IN_MEMO_MESSAGE";
	static final String ACTION_IN_CID_MESSAGE = "com.sydedex.smartie.im.action.IN_CID_MESSAGE";
	static final String ACTION_IN_FMCINFO_MESSAGE = "com.sydedex.smartie.im.action.IN_FMCINFO_MESSAGE";
	static final String ACTION_IN_FMCINFO_ERROR = "com.sydedex.smartie.im.action.IN_FMCINFO_ERROR";
	static final String ACTION_IN_PUSHREQ_MESSAGE = "com.sydedex.smartie.im.action.IN_FMCREQ_MESSAGE";
	/**
	 * The Messenger's Handler is created with the service, so requests are handled on the
	 * service's main looper, one at a time.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * When false, incoming memos and chat messages also raise this service's own toast or
	 * notification.
	 */
	static boolean mbRunning = false;
	
	/**
	 * Last FMC registration status sent; SendFmcRegi sends only when the new status differs, so
	 * starting at "OFF" means a first "OFF" request is skipped.
	 */
	static String mFmcReg = "OFF";
	static String mProvisionConnectURL = "provision.example";	
	static String mCompaynCode = "examplecorp";
	static String mCompanyName = "examplecorp";
	public static String mResource = "Android";
	static ModuleType mModuleType = ModuleType.ASP;
	static boolean mbRecvFmcInfo = false;
	static boolean mbAutoReconnect = true;
	/**
	 * Used as the server app version when the login reply carries none.
	 */
	static String mVersion = "2.7";
	static String mStandardConnectURL = "";
	static int mStandardConnectPort = 5222;
	static String mNetworkStatus = "";
	static String mCheckAuthType = "ID";	
	static boolean mbWebAnnouncement = true;
	static boolean mbCreateAccount = true;
	
	static boolean mbSSL = false;
	public static boolean mMygroupCheck = false;
	
	/**
	 * Shared by the main-thread handler and by SendMessageToClients, which packet and connection
	 * listeners also call off the main thread; every access synchronizes on the list itself.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
		
	public static Connection mConnection = null;			   // 서버 연결정보	
	/**
	 * Holds both the roster-based "my group" tree and the organisation group tree. The same object
	 * is handed to clients in MSG_GET_PERSONGROUPMGR_OK, so they see later changes made here.
	 */
	public static person_group_mgr mPGM = new person_group_mgr();
	
	public static Roster mRoster = null;
	public static ArrayList<person> mSearchPersons = new ArrayList<person>();
	/**
	 * Profile cache keyed by bare JID. Only SetPersonInfo adds to it, and never overwrites an
	 * existing key.
	 */
	public static HashMap<String, StructPersonInfo> mPersons = new HashMap<String, StructPersonInfo>();	
	/**
	 * Image cache keyed by id; SetDrawable keeps the first drawable stored for an id.
	 */
	public static HashMap<String, Drawable> mDrawable = new HashMap<String, Drawable>();
	public static ArrayList<NoteListPacket.Item> mNoteList = null;
	public static ArrayList<orglistPacket.Item> mOrgList = null;
	
	public static chatting_mgr mChattingMgr = null;
	public static memo_mgr mMemoMgr = null;
	
	static GlobalStorage mStorage = new GlobalStorage();
	
	/**
	 * References to open screens; every use here checks for null first, so a null reference just
	 * skips that screen's update.
	 */
	public static MainActivity mlo_Main = null;
	public static lo_organization mlo_organization = null;
	public static lo_search_member mlo_searchmember = null;
	public static lo_mygroup mlo_mygroup = null;
	public static lo_memo mlo_memo = null;
	public static lo_chatting mlo_chatting = null;
	public static lo_record_message mlo_record_message = null;
	public static lo_record_memo mlo_record_memo = null;
	public static lo_record_announcements mlo_record_announcements = null;	
	public static String mNewMemoCount = "0";
	public static String mNewMessageCount = "0";
	public static String mNewAnnouncementCount = "0";
	public static TextView mTVCountMessage = null;
	public static TextView mTVCountMemo =  null;
	public static TextView mTVCountAnnouncements = null;	
	NotificationManager mNM;
	
	@Override
	public IBinder onBind(Intent intent ) {
		return mMessenger.getBinder();
	}

	
	/**
	 * Requests carry their arguments in a Bundle in msg.obj under fixed keys ("ip", "port",
	 * "account", "phonenumber", "localip", "operator", "macaddress", "pin"); a message of these
	 * codes without a Bundle fails on the cast. Calls made here block the main looper until they
	 * return.
	 */
	public class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// A client registered twice is kept twice and gets every message twice; one
				// unregister removes only one of the copies.
				synchronized (mClients) { mClients.add(msg.replyTo); }
				// The acknowledgement goes to every registered client, not only to the one that
				// just registered.
				SendMessageToClients(MSG_REGISTER_CLIENT_OK,0,0,null);
				Log.i(LOG_TAG,"received MSG_REGISTER_CLIENT ");
				break;
			case MSG_UNREGISTER_CLIENT:				
				synchronized (mClients) { mClients.remove(msg.replyTo); }
				Log.i(LOG_TAG,"received MSG_UNREGISTER_CLIENT ");
				break;
			case MSG_CONNECTION: 
				// arg1 is a reconnect marker that recvConnection echoes back in arg1 of the
				// success or failure message.
				recvConnection(((Bundle)msg.obj).getString("ip"),((Bundle)msg.obj).getInt("port"),msg.arg1);
				break;
			case MSG_GET_PASSWORD: 
				recvGetPassword(((Bundle)msg.obj).getString("account"));
				break;
			case MSG_GET_AUTHRESULT: 
				recvGetAuthResult(((Bundle)msg.obj).getString("phonenumber"),
						((Bundle)msg.obj).getString("localip"),
						((Bundle)msg.obj).getString("operator"),
						((Bundle)msg.obj).getString("macaddress"));				
				break;
			case MSG_LOGIN: 
				if (recvLogin()) {
					SendMessageToClients(MSG_LOGIN_OK,0,0,null);
				}
				else {
					SendMessageToClients(MSG_LOGIN_FAILED,0,0,null);
				}
				break;
			case MSG_GET_PERSONGROUPMGR: 
				// Hands over the shared manager itself rather than a snapshot.
				SendMessageToClients(MSG_GET_PERSONGROUPMGR_OK,0,0,mPGM);
				break;
			case MSG_CREATE_PIN: 
				recvCreatePin(((Bundle)msg.obj).getString("account"),
						((Bundle)msg.obj).getString("phonenumber"));
				break;
			case MSG_PIN_CHECK: 
				recvPinCheck(((Bundle)msg.obj).getString("account"),
						((Bundle)msg.obj).getString("phonenumber"),
						((Bundle)msg.obj).getString("pin"));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		// Storage must be initialised before the state setters; each service start resets the
		// login and connected flags to false before any connection exists.
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mStorage.init(getApplicationContext());
		mStorage.setServiceState(mStorage.SERVICE_STATE_STARTED);
		mStorage.setServiceLogin(false);
		mStorage.setServiceConnected(false);
	    Log.i(LOG_TAG,"service started");
	    mChattingMgr = new chatting_mgr(MyApplication.getAppContext());
		mMemoMgr = new memo_mgr(this);
	    super.onCreate();		
	}


	/**
	 * Needs a connected mConnection and the account and password already in storage, for example
	 * from the reg1 reply. After the login call, it sets up the default group and then fires the
	 * follow-up requests in order. Any exception, including one from a follow-up step after login
	 * itself went through, is caught: the login flag is cleared and false returned.
	 */
	boolean recvLogin() {
		try {			
			mConnection.login(mStorage.getAccount(), mStorage.getPassword(), mResource);
			mStorage.setServiceLogin(true);
			// Removes the resource suffix from the full user, e.g. "user@host/Android" becomes the
			// bare "user@host" used to match own profile and own chat messages.
			mStorage.setJID(mConnection.getUser().replace("/" + mResource, ""));
			// Makes sure the default group named by R.string.tong_msg80 exists on the server
			// roster and in mPGM; SetRosterData checks it again after the roster is reloaded.
			RosterGroup rg = mConnection.getRoster().getGroup(getResources().getString(R.string.tong_msg80));
			if (rg == null) {
				mConnection.getRoster().createGroup(getResources().getString(R.string.tong_msg80));
			}
			mPGM.mygroup_AddGroup(getResources().getString(R.string.tong_msg80));
			// The profile, note list, version and FMC requests only send packets, and their
			// replies come back later through MyIQPacketListener.
			SendGetMyProfile();
			SetRosterData();
			SetRosterListener();
			SendNoteList();			
			SendVersionInfo();
			SendGetFMCInfo();
			SearchRootDepartment();
			return true;
		}
		catch (Exception e) {
			mStorage.setServiceLogin(false);
			return false;
		}
	}
	
	/**
	 * Adds a profile only for a JID not yet cached, so a later reply with changed values does not
	 * update the cache. The broadcast is sent on every call with the values passed in, cached or
	 * not.
	 */
	static void SetPersonInfo(String _jid, String _name, String _imagelink, String _departname, String _position, String _fulldepartment, String _mobilepub1, String _officepub, String _officepri, String _email, String _works, String _rank) {
		if (!mPersons.containsKey(_jid)) {
			StructPersonInfo spi = new StructPersonInfo();
			spi.mName = _name;
			spi.mImageLink = _imagelink;
			spi.mDepartname = _departname;
			spi.mPosition = _position;
			spi.mFullDepartname = _fulldepartment;
			spi.mMobilePublicNumber01 = _mobilepub1;
			spi.mOfficePublicNumber = _officepub;
			spi.mOfficePrivateNumber = _officepri;
			spi.mEmail = _email;
			spi.mWorks = _works;
			spi.mRank = _rank;
			mPersons.put(_jid, spi);
		}
		
		Intent iInMemo = new Intent();
		iInMemo.setAction(UCService.ACTION_IN_CID_MESSAGE);
		iInMemo.putExtra("name", _name);
		iInMemo.putExtra("image", _imagelink);
		iInMemo.putExtra("departname", _departname);
		iInMemo.putExtra("position", _position);
		// The broadcast "second_number" is the public mobile number, else the public office
		// number, else ""; e.g. a null mobile and office "100" gives "100".
		if (_mobilepub1!=null && _mobilepub1.length()>0) iInMemo.putExtra("second_number", _mobilepub1);
		else {
			if (_officepub!=null && _officepub.length()>0) iInMemo.putExtra("second_number", _officepub);
			else iInMemo.putExtra("second_number", "");
		}
		MyApplication.getAppContext().sendBroadcast(iInMemo);
	}
	
	/**
	 * Returns null for an id never stored.
	 */
	static Drawable GetDrawable(String _v) {
		if (mDrawable.containsKey(_v)) return mDrawable.get(_v);
		else return null;
	}
	
	
	static void SetDrawable(String _id, Drawable _drawable) {
		if (!mDrawable.containsKey(_id)) mDrawable.put(_id, _drawable);
	}
	
	/**
	 * On a cache miss it requests the profile and returns "" at once; the name is only available
	 * after the cid reply fills mPersons, and each further miss sends another request.
	 */
	static String GetPersonName(String _jid) {
		String mName;
		if (mPersons.containsKey(_jid)) mName = mPersons.get(_jid).mName;
		else {
			SendGetUserProfile(_jid);
			mName = "";
		}

		return mName;
	}
	
	/**
	 * Unlike the other getters, it first reduces the key to a bare JID: text after the first ":"
	 * and after the first "/" is dropped, e.g. "user@host/Android:Name" is looked up as
	 * "user@host".
	 */
	static String GetPersonImageLink(String _jid) {
		String mImageLink;
		String _temp;
		String[] _name = _jid.split(":");
		if (_name[0].indexOf("/")!=-1) _temp = _name[0].substring(0, _name[0].indexOf("/"));
		else _temp = _name[0];
		
		if (mPersons.containsKey(_temp)) mImageLink = mPersons.get(_temp).mImageLink;
		else {
			SendGetUserProfile(_temp);
			mImageLink = "";
		}
		
		return mImageLink; 
	}
	/**
	 * Same cache-or-request pattern as GetPersonName, keyed by the exact string passed in.
	 */
	static String GetPersonDepartname(String _jid) {
		String mDepartname;
		if (mPersons.containsKey(_jid)) mDepartname = mPersons.get(_jid).mDepartname;
		else {
			SendGetUserProfile(_jid);
			mDepartname = "";
		}
		return mDepartname; 
	}
	static String GetPersonPosition(String _jid) {
		String mPosition;
		if (mPersons.containsKey(_jid)) mPosition = mPersons.get(_jid).mPosition;
		else {
			SendGetUserProfile(_jid);
			mPosition = "";
		}
		return mPosition; 
	}
	
	static String GetPersonFullDepartment(String _jid) {
		String mFullDepartname;
		if (mPersons.containsKey(_jid)) mFullDepartname = mPersons.get(_jid).mFullDepartname;
		else {
			SendGetUserProfile(_jid);
			mFullDepartname = "";
		}
		return mFullDepartname; 
	}
	static String GetPersonMobilePublic01(String _jid) {
		String mMobilePublicNumber01;
		if (mPersons.containsKey(_jid)) mMobilePublicNumber01 = mPersons.get(_jid).mMobilePublicNumber01;
		else {
			SendGetUserProfile(_jid);
			mMobilePublicNumber01 = "";
		}
		return mMobilePublicNumber01; 
	}
	static String GetPersonOfficePublicNumber(String _jid) {
		String mOfficePublicNumber;
		if (mPersons.containsKey(_jid)) mOfficePublicNumber = mPersons.get(_jid).mOfficePublicNumber;
		else {
			SendGetUserProfile(_jid);
			mOfficePublicNumber = "";
		}
		return mOfficePublicNumber;
	}
	static String GetPersonOfficePrivateNumber(String _jid) {
		String mOfficePrivateNumber;
		if (mPersons.containsKey(_jid)) mOfficePrivateNumber = mPersons.get(_jid).mOfficePrivateNumber;
		else {
			SendGetUserProfile(_jid);
			mOfficePrivateNumber = "";
		}
		return mOfficePrivateNumber;
	}
	static String GetPersonEmail(String _jid) {
		String mEmail;
		if (mPersons.containsKey(_jid)) mEmail = mPersons.get(_jid).mEmail;
		else {
			SendGetUserProfile(_jid);
			mEmail = "";
		}
		return mEmail;
	}
	static String GetPersonWorks(String _jid) {
		String mWorks;
		if (mPersons.containsKey(_jid)) mWorks = mPersons.get(_jid).mWorks;
		else {
			SendGetUserProfile(_jid);
			mWorks = "";
		}
		return mWorks;
	}	
	/**
	 * Sent as a GET; the reply comes back to IQPacketListener_room_alias, which renames the room
	 * locally only on success.
	 */
	static void SendChangeRoomAlias(String _roomid, String _alias) {
		RoomAliasPacket p = new RoomAliasPacket();
		p.setType(IQ.Type.GET);
		p.setFrom(mStorage.getXmppFrom());
		p.setPacketID("roomalias");
		p.setTo(UCService.mConnection.getServiceName());
		p.SetRoomID(_roomid);
		p.SetAlias(_alias);
		UCService.SendPacket(p);		
	}
	
	/**
	 * The reply is handled by IQpacketListener_notechatlist, which rebuilds the local room list.
	 */
	static void SendGetNoteChatList() {
		NoteChatListPacket p = new NoteChatListPacket();
		p.setType(IQ.Type.GET);
		p.setFrom(mStorage.getXmppFrom());
		p.setPacketID("notechatlist");
		p.setTo(UCService.mConnection.getServiceName());
		UCService.SendPacket(p);
	}	
	/**
	 * The reply reaches IQPacketListener_notechat1, which takes no action on it.
	 */
	static void SendNoteChat1(String _roomid, String _count) {
		NoteChat1Packet p = new NoteChat1Packet();
		p.setType(IQ.Type.GET);
		p.setFrom(mStorage.getXmppFrom());
		p.setPacketID("chat1");
		p.SetIndex(_roomid);
		p.SetCount(_count);
		p.setTo(UCService.mConnection.getServiceName());
		UCService.SendPacket(p);			
	}
	/**
	 * Sends the unread counts as "chat,memo,announcement", e.g. "3,0,1". Any exception, such as
	 * the managers not yet being created, drops the update silently.
	 */
	static void SetNewMessageCount() {
		try {
			String _count = Integer.toString(mChattingMgr.GetNewMessageCount()) + "," + Integer.toString(mMemoMgr.GetNewMemoCount()) + "," + Integer.toString(mMemoMgr.GetNewAnnouncementsCount());
			UCService.SendMessageToClients(MSG_UPDATE_NEWMESSAGE_COUNT,0,0,_count);
		}
		catch (Exception e) {}
	}		


	/**
	 * Only the stored state changes here; the static connection is not closed.
	 */
	@Override
	public void onDestroy() {
		mStorage.setServiceState(mStorage.SERVICE_STATE_STOPPED);
		Log.i(LOG_TAG,"service stop");
		super.onDestroy();
	}
	

	/**
	 * Does nothing unless the organisation screen is open.
	 */
	void SearchRootDepartment() {
		if (mlo_organization != null) mlo_organization.SearchRootDepartment();
	}
		
	/**
	 * Search types 1, 2 and 3 send the "listhead", "list" and "total" queries; any other value, 0
	 * included, sends nothing from here.
	 */
	static void SearchOrganization(String _name) {
		switch (mStorage.getSearchType()) {
		case 1	: 
			SearchFromDepartName(_name);
			break;
		case 2	: 
			SearchFromGropuName(_name);
			break;
		case 3	: 
			SearchFromTotal(_name);
			break;
		}
	}

	static void SendPacket(Packet _packet) {
		mConnection.sendPacket(_packet);	// a failed send goes on to the caller
	}

	/** An organisation search reply collected off the UI thread takes its place here, on the UI thread: search type 2 gives the department groups, the others the person list. */
	static void SetSearchResult(int _type, ArrayList<person> _persons, person_group_mgr _pgm) {
		if (_type == 2) {
			mPGM.ReleaseOrggroupData();
			mPGM.mOrggroup.addAll(_pgm.mOrggroup);
		}
		else {
			mSearchPersons.clear();
			mSearchPersons.addAll(_persons);
		}
	}

	/**
	 * The reply comes back to IQPacketListener_list, which interprets it by the search type stored
	 * at the time the reply arrives.
	 */
	static void SearchFromTotal(String _name) {
		try {			
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.setFrom(mStorage.getXmppFrom());
			op.SetOrgName(_name);
			op.SetSearchType("total");
			SendPacket(op);
		}
		catch (Exception e) {
			if (mlo_organization != null) mlo_organization.SearchError();
		}
	}
	
	/**
	 * Sends the "private" query; SearchOrganization never selects it, so its reply is read under
	 * whatever search type is stored then.
	 */
	static void SearchFromName(String _name) {
		try {			
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.setFrom(mStorage.getXmppFrom());
			op.SetOrgName(_name);
			op.SetSearchType("private");
			SendPacket(op);
		}
		catch (Exception e) {
			if (mlo_organization != null) mlo_organization.SearchError();
		}
	}
	
	static void SearchFromDepartName(String _depname) {
		try {
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.setFrom(mStorage.getXmppFrom());
			op.SetOrgName(_depname);
			op.SetSearchType("listhead");
			UCService.SendPacket(op);
		}
		catch (Exception e) {
			if (mlo_organization != null) mlo_organization.SearchError();
		}
	}

	static void SearchFromGropuName(String _groupname) {
		try {
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.setFrom(mStorage.getXmppFrom());
			op.SetOrgName(_groupname);
			op.SetSearchType("list");
			UCService.SendPacket(op);
		}
		catch (Exception e) {
			if (mlo_organization != null) mlo_organization.SearchError();
		}
	}	
	
	/**
	 * Returns 0 on success and 1 on failure, the reverse of XMPP_DeleteMyGroup. The display name
	 * comes from the profile cache and is "" on a miss.
	 */
	static int XMPP_AddMyGroup(String _jid, String[] _group) {
		try {
			mConnection.getRoster().createEntry(_jid, GetPersonName(_jid), _group);
			return 0;
		}
		catch (Exception e) {
			return 1;
		}
	}
	/**
	 * Returns 1 on success and 0 on failure. Removing the roster entry drops the contact from
	 * every group, whatever group position is passed; the roster listener then removes it from
	 * mPGM.
	 */
	static int XMPP_DeleteMyGroup(person _p, int _grouppos) {
		try {
			RosterEntry re = mConnection.getRoster().getEntry(_p.mJID);
			mConnection.getRoster().removeEntry(re);
			return 1;
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	
	/**
	 * The server is asked for a room for the pair "account;jid"; IQPacketListener_chatstart hands
	 * the room index, or an error, to the chat screen.
	 */
	static void XMPP_GetChattingRoomID(String _userjid) {
		try {
			ChatStartPacket np = new ChatStartPacket();
			np.setType(IQ.Type.GET);
			np.setPacketID("note1");
			np.setFrom(mStorage.getXmppFrom());
			np.SetUserName(mStorage.getAccount() + ";" + _userjid);
			UCService.SendPacket(np);
		}
		catch (Exception e) {
			if (mlo_chatting != null) {
				mlo_chatting.RecvSendError(MyApplication.getAppContext().getResources().getString(R.string.tong_server_msg5));
			}
		}
		
	}
	/**
	 * For each unread row of the room, marks it read locally and then sends a GET chat1 carrying
	 * its date and sender as the read notice. The cursor is closed after the loop, and a null
	 * cursor sends nothing.
	 */
	static void XMPP_SendChatRead(String _idx) {
		Cursor cursor = mChattingMgr.GetChattingNotRead(_idx);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					mChattingMgr.ChangeChattingRead(_idx, cursor.getString(cursor.getColumnIndex("realrecvdate")));
					
					NoteChatPacket ncp = new NoteChatPacket();
					ncp.SetIndex(_idx);
					ncp.SetDate(cursor.getString(cursor.getColumnIndex("realrecvdate")));
					ncp.SetUserName(cursor.getString(cursor.getColumnIndex("realusername")));	
					ncp.setType(Type.GET);
					ncp.setPacketID("chat1");
					ncp.setFrom(mStorage.getXmppFrom());
					ncp.setTo(UCService.mConnection.getServiceName());
					SendPacket(ncp);				
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Asking for reply "response" makes the server send back a notechat packet that
	 * IQPacketListener_notechat treats as delivery confirmation for this room.
	 */
	static void XMPP_SendChatMessage(String _idx, String _group, String _username, String _type, String _content, String _time) {
		try {
			NoteChatPacket ncp = new NoteChatPacket();
			ncp.setType(IQ.Type.SET);
			ncp.setPacketID("chat1");
			ncp.setTo(UCService.mConnection.getServiceName());
			ncp.setFrom(mStorage.getXmppFrom());
			ncp.SetChatMessage(_idx, _group, _username, _time, _type, _content);
			ncp.SetReply("response");
			UCService.SendPacket(ncp);
		}
		catch (Exception e) {
			if (mlo_chatting != null) {
				mlo_chatting.RecvSendError(MyApplication.getAppContext().getResources().getString(R.string.tong_server_msg5));
			}
		}
	}
	static void XMPP_SendExitChatMessage(String _idx, String _username, String _time) {
		try {
			NoteChatPacket ncp = new NoteChatPacket();
			ncp.setType(IQ.Type.SET);
			ncp.setPacketID("chat1");
			ncp.setTo(UCService.mConnection.getServiceName());
			ncp.setFrom(mStorage.getXmppFrom());
			ncp.SetIndex(_idx);
			ncp.SetContentType("out");
			// Drops the last three characters and appends ".000000", e.g. "1234567890123" becomes
			// "1234567890.000000". A string shorter than three characters throws, and the catch
			// reports it as a send error.
			ncp.SetDate(_time.substring(0, _time.length()-3) + ".000000");
			ncp.SetUserName(_username);
			UCService.SendPacket(ncp);
		}
		catch (Exception e) {
			if (mlo_chatting != null) {
				mlo_chatting.RecvSendError(MyApplication.getAppContext().getResources().getString(R.string.tong_server_msg5));
			}
		}
	}	
	/**
	 * Requests the upload host; IQPacketListener_notefile passes it, or null on error, to the chat
	 * screen.
	 */
	static void XMPP_SendNoteFileMessage() {
		try {
			NoteFilePacket nfp = new NoteFilePacket();
			nfp.setType(IQ.Type.GET);
			nfp.setPacketID("notefile");
			UCService.SendPacket(nfp);
			
		}
		catch (Exception e) {
			if (mlo_chatting != null) {
				mlo_chatting.RecvSendError(MyApplication.getAppContext().getResources().getString(R.string.tong_server_msg5));
			}
		}
	}
	
	
	/**
	 * Sends only while connected and only when the status changes, e.g. from "OFF" a call with
	 * "ON" sends and a repeat "ON" does not. mFmcReg is updated before sending, so a send that
	 * throws still counts as the current status.
	 */
	static void SendFmcRegi(String _number, String _status) {
		if (mConnection != null && mConnection.isConnected()==true) {
			if(!mFmcReg .equals(_status)) {
				mFmcReg = _status;			
				FmcRegiPacket p = new FmcRegiPacket();
				p.setType(IQ.Type.GET);
				p.setTo(UCService.mConnection.getServiceName());
				p.setFrom(mStorage.getXmppFrom());
				p.setPacketID("fmcregi");
				p.SetFmcNumber(_number);
				p.SetRegi(_status);
				UCService.SendPacket(p);
			}
		}
	}
	/**
	 * The reply goes to IQpacketListener_fmcinit, which takes no action.
	 */
	static void SendFmcInit(String _token, String _use) {
		FmcInitPacket fip = new FmcInitPacket();
		fip.setType(Type.GET);
		fip.setTo(UCService.mConnection.getServiceName());
		fip.setFrom(mStorage.getXmppFrom());
		fip.setPacketID("fmcinit");
		fip.SetLoginToken(_token);
		fip.SetFmcUse(_use);
		UCService.SendPacket(fip);
	}	
	
	/**
	 * The reply is broadcast by IQpacketListener_pushreq with its "result2" value.
	 */
	static void SendPushReq(String _snumber, String _rnumber, String _push) {
		PushReqPacket p = new PushReqPacket();
		p.setType(IQ.Type.GET);
		p.setTo(UCService.mConnection.getServiceName());
		p.setFrom(mStorage.getXmppFrom());
		p.setPacketID("pushreq");
		p.SetSendNumber(_snumber);
		p.SetRecvNumber(_rnumber);
		p.SetPush(_push);
		UCService.SendPacket(p);
	}
	
	/**
	 * Errors are swallowed, so the profile getters never fail because of this request. The reply
	 * fills mPersons through IQPacketListener_cid.
	 */
	static void SendGetUserProfile(String _jid) {
		try {
			CidPacket cp = new CidPacket();
			cp.SetOrgnumber("");
			cp.SetJid(_jid);
			cp.setType(Type.SET);
			cp.setTo(UCService.mConnection.getServiceName());
			cp.setFrom(mStorage.getXmppFrom());
			cp.setPacketID("setting");
			SendPacket(cp);
		}
		catch (Exception e) {}
	}
	/**
	 * Same profile request as SendGetUserProfile but for a phone number, under the full own JID;
	 * it shares the cid reply handler.
	 */
	static void SendGetPremiumCid(String _number) {
		CidPacket cp = new CidPacket();
		cp.SetOrgnumber(_number);
		cp.SetJid(mStorage.getMyJID());
		cp.setType(Type.SET);
		cp.setTo(UCService.mConnection.getServiceName());
		cp.setFrom(mStorage.getXmppFrom());
		cp.setPacketID("setting");		
		SendPacket(cp);
	}
	/**
	 * IQPacketListener_cid recognises the reply item by the bare JID set in recvLogin and copies
	 * its name, department, position and image into storage.
	 */
	static void SendGetMyProfile() {
		try {
			CidPacket cp = new CidPacket();
			cp.SetOrgnumber("");
			cp.SetJid(mStorage.getJID());
			cp.setType(Type.SET);
			cp.setTo(UCService.mConnection.getServiceName());
			cp.setFrom(mStorage.getXmppFrom());
			cp.setPacketID("setting");
			SendPacket(cp);
		}
		catch (Exception e) {}
	
	}
	
	/**
	 * The reply goes to IQpacketListener_pushinfo, which takes no action.
	 */
	static void SendPushInfo(String _username, String _telnumber, String _regid) {
		PushInfoPacket pi = new PushInfoPacket();
		pi.setPacketID("pushinfo");
		pi.SetUserName(_username);
		pi.SetTelephone(_telnumber);
		pi.SetRegID(_regid);
		pi.setType(Type.SET);
		pi.setTo(UCService.mConnection.getServiceName());
		pi.setFrom(mStorage.getXmppFrom());
		SendPacket(pi);
	}
	/**
	 * A successful reply is handled by IQpacketListener_config.
	 */
	static void SendChangeVoipPassword(String _password) {
		ConfigPacket cp = new ConfigPacket();
		cp.SetFMCPassword(_password);
		cp.setPacketID("config1");
		cp.setType(Type.SET);
		cp.setTo(UCService.mConnection.getServiceName());
		cp.setFrom(mStorage.getXmppFrom());
		SendPacket(cp);		
	}
	/**
	 * Carries no sender address, unlike most requests here.
	 */
	static void SendProvision(String _username, String _serverip, String _serverport, String _ssl, String _authtype, String _compayncode) {
		ProvisionPacket p = new ProvisionPacket();
		p.setType(IQ.Type.GET);
		p.setPacketID("provision");
		p.setTo(UCService.mConnection.getServiceName());
		p.SetUserName(_username);
		p.SetServerIP(_serverip);
		p.SetServerPort(_serverport);
		p.SetSSL(_ssl);
		p.SetAuthType(_authtype);
		p.SetCompanyCode(_compayncode);
		SendPacket(p);
	}
	
	/**
	 * Stores the full and bare JIDs before sending, e.g. account "u" on service "host" gives
	 * "u@host/Android" and "u@host". The reply goes to IQpacketListener_login; a send that throws
	 * is swallowed.
	 */
	static void SendLogin(String _logintoken, String _password, String _digest) {
		mStorage.setMyJID(mStorage.getAccount() + "@" + UCService.mConnection.getServiceName() + "/" + mResource);
		mStorage.setJID(mStorage.getAccount() + "@" + UCService.mConnection.getServiceName());
		CfxLoginPacket p = new CfxLoginPacket();
		p.setType(IQ.Type.SET);
		p.setPacketID("login");
		p.setTo(UCService.mConnection.getServiceName());
		p.setFrom(mStorage.getXmppFrom());
		p.SetLoginToken(_logintoken);
		p.SetOSType("A");
		p.SetPassword(_password);
		p.SetDigest(_digest);
		try {
			SendPacket(p);
		}
		catch (Exception e) {}
	}
	/**
	 * The digest in the reply is sent to clients as the object of MSG_GET_DIGEST_SUCCESS.
	 */
	static void SendGetDigest() {
		GetDigestPacket p = new GetDigestPacket();
		p.setType(IQ.Type.GET);
		p.setPacketID("digest");
		p.setTo(UCService.mConnection.getServiceName());
		p.SetLoginToken(mStorage.getLoginToken());
		SendPacket(p);
	}
	/**
	 * On success IQpacketListener_setupauth sets the sender address used by most later requests
	 * and returns the login token to clients.
	 */
	static void SendSetupAuth(String _username, String _password, String _resource, String _ip, String _itsp, String _devicetype, String _wifimacaddress, String _publicmacaddress, String _devicetoken, String _authtoken) {
		SetupAuthPacket p = new SetupAuthPacket();
		p.setType(IQ.Type.SET);
		p.setPacketID("setup1");
		p.setTo(UCService.mConnection.getServiceName());
		p.SetUserName(_username);
		p.SetPassword(_password);
		p.SetResource(_resource);
		p.SetIP(_ip);
		p.SetITSP(_itsp);
		p.SetDeviceType(_devicetype);
		p.SetWifiMacAddress(_wifimacaddress);
		p.SetPublicMacAddress(_publicmacaddress);
		p.SetDeviceToken(_devicetoken);
		p.SetAuthToken(_authtoken);
		SendPacket(p);
	}
	
	/**
	 * Same GET noteform1 packet that IQPacketListener_noteform1 sends as the acknowledgement of a
	 * received memo.
	 */
	static void SendNoteForm(String _sender, String _notice, String _date) {
		NoteFormPacket nfp = new NoteFormPacket();
		nfp.setType(IQ.Type.GET);
		nfp.SetJid(_sender);
		nfp.SetNotice(_notice);
		nfp.SetMemoDate(_date);
		nfp.setPacketID("noteform1");
		nfp.setFrom(mStorage.getXmppFrom());
		nfp.setTo(UCService.mConnection.getServiceName());
		SendPacket(nfp);		
	}
	/**
	 * If the package info cannot be read, the packet still goes out, with no app version set.
	 */
	void SendVersionInfo() {
		VersionPacket vp = new VersionPacket();
		vp.setType(IQ.Type.GET);
		vp.setPacketID("version1");
		vp.setTo(UCService.mConnection.getServiceName());
		vp.setFrom(mStorage.getXmppFrom());
		
		vp.SetOSVersion(android.os.Build.VERSION.RELEASE);
		
		try {
			PackageInfo i = MyApplication.getAppContext().getPackageManager().getPackageInfo(MyApplication.getAppContext().getPackageName(), 0);
			vp.SetAppVersion(i.versionName);
		}
		catch (Exception ex) {}
		
		SendPacket(vp);
	}
	
	/**
	 * The reply becomes MSG_VOIP_SETTING for clients, with the packet itself on success.
	 */
	static void SendGetFMCInfo() {
			FmcInfoPacket sip = new	FmcInfoPacket();
			sip.setType(IQ.Type.GET);
			sip.setPacketID("info2");
			sip.setTo(UCService.mConnection.getServiceName());
			sip.setFrom(mStorage.getXmppFrom());
			sip.setUserName(mStorage.getAccount());
			sip.setDeviceType("M");
			SendPacket(sip);
	}
	
	
	
	/**
	 * The reply replaces mNoteList; a failed send is ignored.
	 */
	void SendNoteList() {
		try {
			NoteListPacket nlp = new NoteListPacket();
			nlp.setType(IQ.Type.GET);
			nlp.setPacketID("notelist1");
			nlp.setFrom(mStorage.getXmppFrom());
			nlp.setTo(UCService.mConnection.getServiceName());
			SendPacket(nlp);
		}
		catch (Exception e) {}
	}
	
	/**
	 * The date is cut to whole seconds as in XMPP_SendExitChatMessage. When the server echoes the
	 * memo back with an empty name, IQPacketListener_noteform1 reports the send as successful.
	 */
	static void XMPP_SendMemoMessage(String _subject, String _receiver, String _notice, String _attribute, String _content, String _date) {
		try {
			NoteFormPacket nfp = new NoteFormPacket();
			nfp.setType(IQ.Type.SET);
			nfp.setPacketID("noteform1");
			nfp.setFrom(mStorage.getXmppFrom());
			nfp.setTo(UCService.mConnection.getServiceName());
			nfp.SetSubject(_subject);
			nfp.SetJid(_receiver);
			nfp.SetNotice(_notice);
			nfp.SetAttribute(_attribute);
			nfp.SetContent(_content);			
			nfp.SetMemoDate(_date.substring(0, _date.length()-3) + ".000000");			
			SendPacket(nfp);
		}
		catch (Exception e) {
			if (mlo_memo != null) {
				mlo_memo.Result_SendMemo(false, 0, MyApplication.getAppContext().getResources().getString(R.string.tong_server_msg5));
			}
		}
	}

	
	/**
	 * Packet id "pincheck1" is what routes the reply to IQPacketListener_pincheck; the sender is
	 * the full own JID set by SendLogin.
	 */
	void recvCreatePin(String _account, String _phonenumber) {
		try {
			PinAuthPacket pap = new PinAuthPacket();
			pap.SetAccount(_account);
			pap.SetPhoneNumber(_phonenumber);
			pap.setType(IQ.Type.GET);
			pap.setPacketID("pincheck1");		
			pap.setTo(UCService.mConnection.getServiceName());
			pap.setFrom(mStorage.getMyJID());
			SendPacket(pap);
		}
		catch (Exception e) {}
	}	

	/**
	 * Same request as recvCreatePin but for the stored account and with no phone number.
	 */
	static void SendCreatePinNumber() {
		PinAuthPacket pap = new PinAuthPacket();
		pap.SetAccount(mStorage.getAccount());
		pap.setType(IQ.Type.GET);
		pap.setPacketID("pincheck1");		
		pap.setTo(UCService.mConnection.getServiceName());
		pap.setFrom(mStorage.getMyJID());
		SendPacket(pap);		
	}
	
	/**
	 * Id "pincheck2" routes the reply to IQPacketListener_pincheck2.
	 */
	static void SendPinCheck(String _pin) {
		PinAuthPacket pap = new PinAuthPacket();
		pap.SetAccount(mStorage.getAccount());
		pap.SetPin(_pin);
		pap.setType(IQ.Type.SET);
		pap.setPacketID("pincheck2");		
		pap.setTo(UCService.mConnection.getServiceName());
		pap.setFrom(mStorage.getMyJID());		
		SendPacket(pap);				
	}	
	
	
	void recvPinCheck(String _account, String _phonenumber, String _pin) {
		try {
			PinAuthPacket pap = new PinAuthPacket();
			pap.SetAccount(_account);
			pap.SetPhoneNumber(_phonenumber);
			pap.SetPin(_pin);
			pap.setType(IQ.Type.SET);
			pap.setPacketID("pincheck2");		
			pap.setTo(UCService.mConnection.getServiceName());
			pap.setFrom(mStorage.getMyJID());		
			SendPacket(pap);
		}
		catch (Exception e) {}
	}	
	
	/**
	 * Builds the jabber:iq:auth registration query from stored credentials and the device details.
	 * The id "reg2" is what routes the reply to IQPacketListener_reg2.
	 */
	void recvGetAuthResult(String _phonenumber, final String _ip, final String _itsp, final String _wifimac) {
		try {
			IQ iq = new IQ() {
				public String getChildElementXML() {
					// values are escaped so they cannot alter the XML structure
					return "<query xmlns='jabber:iq:auth'>" +
					"<username>" + StringUtils.escapeForXML(mStorage.getAccount()) +
					"</username><password>" + StringUtils.escapeForXML(mStorage.getPassword()) +
					"</password><digest></digest>" +
					"<resource>Tong</resource><telephone>" + StringUtils.escapeForXML(_phonenumber) + "</telephone>" +
					"<ip>" + StringUtils.escapeForXML(_ip) + "</ip>" +
					"<itsp>" + StringUtils.escapeForXML(_itsp) + "</itsp>" +
					"<DeviceType>M</DeviceType>" +
					"<WiFiMacAddr>" + StringUtils.escapeForXML(_wifimac) + "</WiFiMacAddr>" +
					"<PublicMacAddr/>" +
					"<UDID></UDID>" +
					"<DeviceToken></DeviceToken>" + 
					"<AuthToken>" + StringUtils.escapeForXML(mStorage.getC2dmAuth()) + "</AuthToken>" +
					"</query>";
				}
			};
			iq.setType(IQ.Type.SET);
			iq.setPacketID("reg2");
			iq.setTo(UCService.mConnection.getServiceName());
			SendPacket(iq);
		}
		catch (Exception ex) {}
	}	
	
	/**
	 * Id "reg1" routes the reply to IQPacketListener_reg1, which stores the returned password for
	 * recvLogin.
	 */
	void recvGetPassword(final String _account) {
		try {
			IQ iq = new IQ() {
				public String getChildElementXML() {
					return "<query xmlns='jabber:iq:auth'><username>" + StringUtils.escapeForXML(_account) + "</username></query>";
				}
			};
			iq.setType(IQ.Type.GET);
			iq.setPacketID("reg1");
			SendPacket(iq);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Each message goes to every registered client. A client whose send throws RemoteException is
	 * removed on the spot.
	 */
	public static void SendMessageToClients(int what, int arg1, int arg2, Object obj) {
		synchronized (mClients) {
			// Walking from the end keeps removal from skipping anyone: with three clients and
			// index 1 gone, index 0 is still visited next.
			for (int i=mClients.size()-1; i>=0; i--) {
				try {
					mClients.get(i).send(Message.obtain(null,what,arg1,arg2,obj));
				}
				catch (RemoteException e) {
					mClients.remove(i);
				}
			}
		}
	}

	/**
	 * Creates the connection only when none exists and connects only when not connected, so
	 * calling it while connected just reports success. Listeners are added only by the call that
	 * created the connection, and only if its connect succeeded. On failure mConnection stays set,
	 * so a later call reuses it.
	 */
	void recvConnection(final String _ip, final int _port, int _reconnect) {
		Bundle temp = new Bundle();
		temp.putString("ip", _ip);
		temp.putInt("port", _port);
		boolean isnull = false;
 
		try {
			if (mConnection == null) {
				isnull = true;
				ConnectionConfiguration config = new ConnectionConfiguration(_ip, _port);
				config.setReconnectionAllowed(true);
				// With SecurityMode.enabled, Smack uses TLS when the server offers it and goes on
				// without it otherwise.
				config.setSecurityMode(SecurityMode.enabled);
				mConnection = new XMPPConnection(config); 
			}
			if (!mConnection.isConnected()) {
				mConnection.connect();
				mbConnected = true;
				mStorage.setServiceReconnectiong(false);
				mStorage.setServiceConnected(true);
				if (isnull == true) {	
					XMPP_ConnectionListener();
					IQListener();
				}
			}
			SendMessageToClients(MSG_CONNECTION_SUCCESS,_reconnect,0,temp);
			Log.i(LOG_TAG,"XMPP_Connection : connected(" + _ip + "/" + Integer.toString(_port) + ")");
		}
		catch (Exception e) {
			mStorage.setServiceConnected(false);
			SendMessageToClients(MSG_CONNECTION_FAILED,_reconnect,0,temp);
			Log.e(LOG_TAG,"XMPP_Connection error : " + e.getMessage());
		}
	}
	
	/**
	 * Sends straight through mConnection rather than SendPacket and carries no sender or recipient
	 * address.
	 */
	static void XMPP_SendAPPLock(final String _jid) {
		IQ iq = new IQ() {
			public String getChildElementXML() {
				return "<query xmlns='jabber:iq:applock'><username>" + StringUtils.escapeForXML(_jid) + "</username></query>";
			}
		};
		iq.setPacketID("applock");
		iq.setType(IQ.Type.SET);
		UCService.mConnection.sendPacket(iq);
	}	
	
	
	/**
	 * The type filter lets only IQ packets through; other packet types never reach the dispatcher.
	 */
	void IQListener() {
		UCService.mConnection.addPacketListener(new MyIQPacketListener(), new PacketTypeFilter(IQ.class));
	}
	
	/**
	 * Called by the connection for each IQ, off the main thread. It dispatches on the namespace,
	 * and for pinauth and auth also on the packet id; noteform and noteform2 share one handler,
	 * and an unmatched namespace is dropped.
	 */
	class MyIQPacketListener implements PacketListener {
		public void processPacket(Packet _p) {
			String id = _p.getNameSpace();
			
			if (id.equals("jabber:iq:notechat")) 
				IQPacketListener_notechat(_p);
			else if (id.equals("urn:xmpp:ping"))
				IQPacketListener_ping(_p);
			else if (id.equals("jabber:iq:notechatnotrecv")) {
				IQPacketListener_notechatnotrecv(_p);
			}
			else if (id.equals("jabber:iq:notechat1"))
				IQPacketListener_notechat1(_p);
			else if (id.equals("jabber:iq:chatstart"))
				IQPacketListener_chatstart(_p);
			else if (id.equals("jabber:iq:noteform"))
				IQPacketListener_noteform1(_p);
			else if (id.equals("jabber:iq:noteform2"))
				IQPacketListener_noteform1(_p);
			else if (id.equals("jabber:iq:getdigest"))
				IQpacketListener_getdigest(_p);
			else if (id.equals("jabber:iq:login")) 
				IQpacketListener_login(_p);
			else if (id.equals("jabber:iq:pinauth")) {
				if (_p.getPacketID().equals("pincheck1")) 
					IQPacketListener_pincheck(_p);
				else if (_p.getPacketID().equals("pincheck2")) 
					IQPacketListener_pincheck2(_p);
			}
			else if (id.equals("jabber:iq:setupauth"))
				IQpacketListener_setupauth(_p);
			else if (id.equals("jabber:iq:notechatlist"))
				IQpacketListener_notechatlist(_p);
			else if (id.equals("jabber:iq:cid")) 
				IQPacketListener_cid(_p);
			else if (id.equals("jabber:iq:roomalias"))
				IQPacketListener_room_alias(_p);
			else if (id.equals("jabber:iq:fmcinit"))
				IQpacketListener_fmcinit(_p);
			else if (id.equals("jabber:iq:fmcregi"))
				IQpacketListener_fmcregi(_p);
			else if (id.equals("jabber:iq:fmcinfo"))
				IQPacketListener_fmcinfo(_p);
			else if (id.equals("jabber:iq:pushreq"))
				IQpacketListener_pushreq(_p);
			else if (id.equals("jabber:iq:pushinfo"))
				IQpacketListener_pushinfo(_p);
			else if (id.equals("jabber:iq:disconnect")) {
				IQpacketListener_disconnect(_p);
			}
			else if (id.equals("jabber:iq:auth")) {
				if (_p.getPacketID().equals("reg1"))
					IQPacketListener_reg1(_p);
				else if (_p.getPacketID().equals("reg2"))
					IQPacketListener_reg2(_p);
			}
			else if (id.equals("jabber:iq:notelist"))
				IQPacketListener_notelist(_p);
			else if (id.equals("jabber:iq:orglist"))
				IQPacketListener_list(_p);
			else if (id.equals("jabber:iq:notefile"))
				IQPacketListener_notefile(_p);
			else if (id.equals("jabber:iq:config"))
				IQpacketListener_config(_p);
		}
	}
	
	/**
	 * Only tells clients; the connection itself is left as it is.
	 */
	void IQpacketListener_disconnect(Packet _p) {
		SendMessageToClients(MSG_SERVER_DISCONNECT_BY_SERVER, 0, 0, null);
	}
	
	/**
	 * Answers the server ping by turning the received packet into a RESULT addressed back to the
	 * service.
	 */
	void IQPacketListener_ping(Packet _p) {
		Ping p = (Ping)_p;
		p.setFrom(mStorage.getXmppFrom());
		p.setType(Type.RESULT);
		p.setTo(mConnection.getServiceName());
		SendPacket(p);
	}	
	
	/**
	 * On success the local room takes the new alias before the open chat screen hears of it.
	 */
	void IQPacketListener_room_alias(Packet _p) {
		RoomAliasPacket p = (RoomAliasPacket)_p;
		if (p.getType() == Type.ERROR) {
			if (mlo_chatting != null) mlo_chatting.RecvRoomAliasPacket(false, "", "");
		}
		else {
			mChattingMgr.ChangeChattingRoomName(p.GetRoomID(), p.GetAlias());
			if (mlo_chatting != null) mlo_chatting.RecvRoomAliasPacket(true, p.GetAlias(), "");
		}
	}	
	
	
	/**
	 * Error replies are ignored. Each item updates own profile in storage when it matches the bare
	 * own JID, and every item goes into the profile cache.
	 */
	void IQPacketListener_cid(Packet _p) {
		CidPacket msg = (CidPacket)_p;
		if (msg.getType() == Type.ERROR) {
			
		}
		else if (msg.getItemCount() > 0) {
			for (CidPacket.Item i : msg.getItems()) {
				if (i.GetJid().equals(mStorage.getJID())) {
					mStorage.setMyName(i.GetName());
					mStorage.setMyDepartName(i.GetDepartname());
					mStorage.setMyPositionName(i.GetPositionname());
					mStorage.setMyImageLink(i.GetImagelink());
				}
				
				// A resource is cut off before caching, e.g. "user@host/Android" is stored under
				// "user@host".
				int slash = i.GetJid().indexOf("/");
				if (slash!=-1) {					
					SetPersonInfo(
							i.GetJid().substring(0, slash),
							i.GetName(), i.GetImagelink(), 
							i.GetDepartname(), 
							i.GetPositionname(), 
							i.GetFullDepartment(),
							i.GetMobilePublic01(),
							i.GetOfficePublic(),
							i.GetOfficePrivate(),
							i.GetEmail(),
							i.GetWorks(),
							i.GetRank()
							);
				}
				else {
					SetPersonInfo(
							i.GetJid(),
							i.GetName(), i.GetImagelink(), 
							i.GetDepartname(), 
							i.GetPositionname(), 
							i.GetFullDepartment(),
							i.GetMobilePublic01(),
							i.GetOfficePublic(),
							i.GetOfficePrivate(),
							i.GetEmail(),
							i.GetWorks(),
							i.GetRank()
							);
				}
				
				
			}
		}
	}
	
	/**
	 * The reply is read according to the search type stored now, not the type in force when the
	 * query was sent. Type 0 lists people, 1 lists departments, 2 rebuilds the organisation
	 * groups, 3 lists both; the screen is refreshed in every case, error included.
	 */
	void IQPacketListener_list(Packet _p) {
		orglistPacket msg = (orglistPacket)_p;
		if (msg.getType() == Type.ERROR) {
			if (mlo_organization != null) mlo_organization.UpdateGroupData();			
			
		}
		else {
			try {
				// Blocks the thread that delivers this packet for one second before the results
				// are applied.
				Thread.sleep(1000);
			}
			catch (Exception e) {}
			switch (mStorage.getSearchType()) {
			case 0:
				mSearchPersons.clear();
				for (orglistPacket.Item _it : msg.GetOrgItems()) {
					// Only items with a JID become people; items without one are skipped in this
					// mode.
					if (_it.GetJid().length()>0) {						
						person p = new person(
								_it.GetJid(), 
								_it.GetName(),
								_it.GetUasetting(), 
								_it.GetImagelink(),
								_it.GetDepartname(),
								_it.GetPositionname(),
								_it.GetUcmessage(), 
								_it.GetMobilepublic1(), 
								_it.GetMobilepublic2(), 
								_it.GetMobileprivate1(),
								_it.GetMobileprivate2(),
								_it.GetHomenumber(), 
								_it.GetOfficepublic(),
								_it.GetOfficeprivate(), 
								_it.GetOfficefax(), 
								_it.Getg1(),
								_it.Getg2(), 
								_it.GetEtc1(), 
								_it.GetEtc2(), 
								_it.GetEtc3(),
								_it.GetEmail(),
								_it.GetFulldepart(),
								_it.GetWorks(),
								_it.GetRank(),
								false);
						mSearchPersons.add(p);
					}
				}
				break;
			case 1:
				mSearchPersons.clear();
				for (orglistPacket.Item _it : msg.GetOrgItems()) {
					// Items with no JID but a department name become placeholder entries with id
					// "group" and the department as their name.
					if (_it.GetJid().length()<=0 && _it.GetDepartname()!=null && _it.GetDepartname().length()>0) {
						person p = new person("group", _it.GetDepartname(), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false);
						mSearchPersons.add(p);
					}					
				}				
				break;
			case 2:
				// The organisation tree is cleared first, then each person goes under their
				// department and a department without members is added empty.
				mPGM.ReleaseOrggroupData();
				for (orglistPacket.Item _it : msg.GetOrgItems()) {
					if (_it.GetJid().length()>0) {
						person p = new person(
								_it.GetJid(), 
								_it.GetName(), 
								_it.GetUasetting(), 
								_it.GetImagelink(),
								_it.GetDepartname(),
								_it.GetPositionname(),
								_it.GetUcmessage(), 
								_it.GetMobilepublic1(), 
								_it.GetMobilepublic2(), 
								_it.GetMobileprivate1(),
								_it.GetMobileprivate2(),
								_it.GetHomenumber(), 
								_it.GetOfficepublic(),
								_it.GetOfficeprivate(), 
								_it.GetOfficefax(), 
								_it.Getg1(),
								_it.Getg2(), 
								_it.GetEtc1(), 
								_it.GetEtc2(), 
								_it.GetEtc3(),
								_it.GetEmail(),
								_it.GetFulldepart(),
								_it.GetWorks(),
								_it.GetRank(), false);
						mPGM.orggroup_AddGroup(_it.GetDepartname());
						mPGM.orggroup_AddGroupItem(_it.GetDepartname(), p);
					}
					else if (_it.GetDepartname().length()>0) {
						mPGM.orggroup_AddGroup(_it.GetDepartname());
					}
				}
				break;
			case 3:
				mSearchPersons.clear();
				for (orglistPacket.Item _it : msg.GetOrgItems()) {					
					if (_it.GetJid().length()>0) {
						person p = new person(
								_it.GetJid(), 
								_it.GetName(), 
								_it.GetUasetting(), 
								_it.GetImagelink(),
								_it.GetDepartname(),
								_it.GetPositionname(),
								_it.GetUcmessage(), 
								_it.GetMobilepublic1(), 
								_it.GetMobilepublic2(), 
								_it.GetMobileprivate1(),
								_it.GetMobileprivate2(),
								_it.GetHomenumber(), 
								_it.GetOfficepublic(),
								_it.GetOfficeprivate(), 
								_it.GetOfficefax(), 
								_it.Getg1(),
								_it.Getg2(), 
								_it.GetEtc1(), 
								_it.GetEtc2(), 
								_it.GetEtc3(),
								_it.GetEmail(),
								_it.GetFulldepart(),
								_it.GetWorks(),
								_it.GetRank(),
								false);
						mSearchPersons.add(p);
					}					
					else {
						if (_it.GetDepartname()!=null && _it.GetDepartname().length()>0) {
							person p = new person("group", _it.GetDepartname(), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false);
							mSearchPersons.add(p);
						}						
					}
				}				
				break;
			}
			if (mlo_organization != null) mlo_organization.UpdateGroupData();
		}
	}

	/**
	 * Error replies become MSG_PIN_CHECK_FAILED, all others MSG_PIN_CHECK_SUCCESS.
	 */
	void IQPacketListener_pincheck2(Packet _p) {
		PinAuthPacket msg = (PinAuthPacket)_p;
		if (msg.getType() == Type.ERROR) {
			SendMessageToClients(MSG_PIN_CHECK_FAILED,0,0,null);
		}
		else {
			SendMessageToClients(MSG_PIN_CHECK_SUCCESS,0,0,null);
		}
	}
	/**
	 * On error the server's error code travels to clients in arg1.
	 */
	void IQPacketListener_pincheck(Packet _p) {
		PinAuthPacket msg = (PinAuthPacket)_p;
		if (msg.getType() == Type.ERROR) {
			SendMessageToClients(MSG_CREATE_PIN_FAILED,msg.getError().getCode(),0,null);
		}
		else {
			SendMessageToClients(MSG_CREATE_PIN_SUCCESS,0,0,null);
		}		
	}
	
	/**
	 * The list is replaced wholesale; an error reply keeps the previous one.
	 */
	void IQPacketListener_notelist(Packet _p) {
	    NoteListPacket message = (NoteListPacket) _p;
	    if (message.getType() != Type.ERROR) {
	      mNoteList = message.getNoteItems();
	    }
	}
	
	/**
	 * The password returned by the server is kept in storage for recvLogin.
	 */
	void IQPacketListener_reg1(Packet _p) {
	    Authentication message = (Authentication) _p;
	    if (message.getType() == Type.ERROR)
	      SendMessageToClients(MSG_GET_PASSWORD_FAILED, 0, 0, null);
	    else {
	      mStorage.setPassword(message.getPassword());
	      SendMessageToClients(MSG_GET_PASSWORD_OK, 0, 0, null);
	    }
	}
	
	/**
	 * An error without an error element is reported with code 503 in arg1.
	 */
	void IQPacketListener_reg2(Packet _p) {
	    Authentication message = (Authentication) _p;
	    if (message.getType() == Type.ERROR) {
	      if (message.getError() != null) {
	        SendMessageToClients(MSG_GET_AUTHRESULT_FAILED, message.getError().getCode(), 0, null);
	      }
	      else {
	        SendMessageToClients(MSG_GET_AUTHRESULT_FAILED, 503, 0, null);
	      }
	    }
	    else {
	      SendMessageToClients(MSG_GET_AUTHRESULT_OK, 0, 0, null);
	    }
	}
	
	/**
	 * An error is passed to the memo screen. A success with an empty name is the server's
	 * confirmation of a memo this client sent. Otherwise it is an incoming memo with content:
	 * stored, acknowledged, shown on open screens and announced. The unread counts are refreshed
	 * after every non-error reply.
	 */
	void IQPacketListener_noteform1(Packet _p) {		
		NoteFormPacket message = (NoteFormPacket)_p;
		if (message.getType().equals(Type.ERROR)) {
			if (mlo_memo != null) {
				mlo_memo.Result_SendMemo(false, message.getError().getCode(), message.getError().getCondition());
			}
		}
		else {			
			if (message.GetJidName().length()<=0) {
				if (mlo_memo != null) mlo_memo.Result_SendMemo(true, 0, "");
			}
			else {
				if (message.getContent().length()>0) {
					// The cast comes before the multiplication, so fractions are dropped, e.g.
					// "1400000000.75" becomes 1400000000000 ms.
					long _date = (long)Double.parseDouble(message.getMemoDate()) * 1000;
					mMemoMgr.InsertMemo(
							message.GetSubject(),
							message.GetJid(),
							message.GetJidName(),
							"me",
							message.GetJidName(),
							message.GetNotice(),
							message.GetAttribute(),
							message.getContent(),
							_date
							);
					
					// Sends the memo's JID, notice and date back as a GET noteform1 to acknowledge
					// it.
					NoteFormPacket nfp = new NoteFormPacket();
					nfp.setType(IQ.Type.GET);
					nfp.SetJid(message.GetJid());
					nfp.SetNotice(message.GetNotice());
					nfp.SetMemoDate(message.getMemoDate());
					nfp.setPacketID("noteform1");
					nfp.setFrom(mStorage.getXmppFrom());
					nfp.setTo(UCService.mConnection.getServiceName());
					SendPacket(nfp);
					
					
					if (mlo_record_memo != null) {
						mlo_record_memo.UpdateMessageData();
					}					
					if (mlo_record_announcements != null) {
						mlo_record_announcements.UpdateMessageData();
					}
					// Clients get a toast request only while a chat screen is open.
					if (UCService.mlo_chatting != null) {						
						SendMessageToClients(MSG_PUSH_TOAST,0,0,message.GetJidName() + UCService.this.getResources().getString(R.string.tong_msg74));						
					}
					String _msg = message.GetJidName() + UCService.this.getResources().getString(R.string.tong_msg74);
					Intent iInMemo = new Intent();
					iInMemo.setAction(UCService.ACTION_IN_MEMO_MESSAGE);
					iInMemo.putExtra("message", _msg);					
					MyApplication.getAppContext().sendBroadcast(iInMemo);
					if (mbRunning == false) ShowToast(_msg);
				}
			}
			SetNewMessageCount();
		}
	}
	
	/**
	 * A null path tells the chat screen the upload host could not be fetched.
	 */
	void IQPacketListener_notefile(Packet _p) {		
		NoteFilePacket message = (NoteFilePacket)_p;
		if (message.getType() == Type.ERROR) {
			if (mlo_chatting != null) mlo_chatting.RecvUploadPath(null);
		}
		else {
			if (mlo_chatting != null) mlo_chatting.RecvUploadPath(message.GetHostName());
		}
	}
	
	
	/**
	 * Stores the server's value for the room and refreshes the chat screen only when it shows that
	 * room.
	 */
	void IQPacketListener_notechatnotrecv(Packet _p) {
		NoteChatNotRecvPacket p = (NoteChatNotRecvPacket)_p;
		if (p.getType() == Type.ERROR) {
		}
		else {
			mChattingMgr.ChangeChattingNotRecvCount(p.GetIndex(), p.GetDate());
			if (mlo_chatting != null && p.GetIndex().equals(mlo_chatting.mRoomIndex))
				mlo_chatting.RecvRefresh(false);
		}
	}
	
	/**
	 * A reply of "response" confirms a message this client sent; otherwise a packet with a content
	 * type is an incoming message. The user name must look like "jid:name": without a colon,
	 * reading the name throws.
	 */
	void IQPacketListener_notechat(Packet _p) {
		NoteChatPacket message = (NoteChatPacket)_p;
		if (message.getType() == Type.ERROR) {
		}
		else {
			if (message.GetReply().equals("response")) {
				// Stored as "date:count" for the room.
				mChattingMgr.ChangeChattingNotRecvCount(message.GetIndex(), message.GetDate() + ":" + message.GetCount());
				if (mlo_chatting != null && message.GetIndex().equals(mlo_chatting.mRoomIndex))
					mlo_chatting.RecvRefresh(true);
			}
			else if (message.GetContentType().length()>0) {
				String[] buf = message.GetUserName().split(":");
				String _jid = buf[0];
				String _name = buf[1];
				// Converts seconds with a fraction to rounded milliseconds, e.g. "1400000000.1234"
				// gives 1400000000123.
				long _date = Math.round(Double.parseDouble(message.GetDate()) * 1000);
				// A non-empty group makes sure the room exists locally before the message is
				// stored.
				if (message.GetGroup().length()>0) {
					mChattingMgr.InsertChattingRoom(message.GetIndex(), message.GetGroup());
				}				
								
				if (mlo_chatting != null) {
					// Message for the room on screen: stored as read (flag 1), shown, and answered
					// with a read notice. In ASP mode the user's own messages are stored as "me".
					if (mlo_chatting.mRoomIndex.equals(message.GetIndex())) {
						if (mModuleType == ModuleType.ASP) {
							if (_jid.startsWith(UCService.mStorage.getJID())) mChattingMgr.InsertChattingData(message.GetIndex(), UCService.mStorage.getJID(), "me", _date, 1, "1", "me", message.GetContentType(), message.GetContent());
							else {
								mChattingMgr.InsertChattingData(message.GetIndex(), _jid, _name, _date, 1, message.GetDate(), message.GetUserName(), message.GetContentType(), message.GetContent());
							}
						}
						else {
							mChattingMgr.InsertChattingData(message.GetIndex(), _jid, _name, _date, 1, message.GetDate(), message.GetUserName(), message.GetContentType(), message.GetContent());
						}
						
						mlo_chatting.RecvMessage(message.GetUserName(), _name, _date, message.GetContentType(), message.GetContent(), message.GetGroup());
						
						NoteChatPacket ncp = new NoteChatPacket();
						ncp.SetUserName(message.GetUserName());
						ncp.SetIndex(message.GetIndex());
						ncp.SetDate(message.GetDate());
						ncp.setType(Type.GET);
						ncp.setPacketID("chat1");
						ncp.setFrom(mStorage.getXmppFrom());
						ncp.setTo(UCService.mConnection.getServiceName());
						SendPacket(ncp);
					}
					else {
						// Message for another room while a chat screen is open: stored unread
						// (flag 0), and clients get a toast whose text depends on the content
						// type.
						if (mModuleType == ModuleType.ASP) {
							if (_jid.startsWith(UCService.mStorage.getJID())) mChattingMgr.InsertChattingData(message.GetIndex(), UCService.mStorage.getJID(), "me", _date, 1, "1", "me", message.GetContentType(), message.GetContent());
							else {
								mChattingMgr.InsertChattingData(message.GetIndex(), _jid, _name, _date, 0, message.GetDate(), message.GetUserName(), message.GetContentType(), message.GetContent());
							}
						}
						else {
							mChattingMgr.InsertChattingData(message.GetIndex(), _jid, _name, _date, 0, message.GetDate(), message.GetUserName(), message.GetContentType(), message.GetContent());
						}
						if (message.GetContentType().equals("image")) {
							SendMessageToClients(MSG_PUSH_TOAST,0,0,_name + ": " +UCService.this.getResources().getString(R.string.tong_msg89));
						}
						else if (message.GetContentType().equals("video")) {
							SendMessageToClients(MSG_PUSH_TOAST,0,0,_name + ": " +UCService.this.getResources().getString(R.string.tong_msg85));
						}
						else if (message.GetContentType().equals("Record")) {
							SendMessageToClients(MSG_PUSH_TOAST,0,0,_name + ": " +UCService.this.getResources().getString(R.string.tong_msg87));
						}
						else {
							SendMessageToClients(MSG_PUSH_TOAST,0,0,_name + ":" + message.GetContent());
						}
					}
				}
				else {
					// No chat screen open: stored unread, broadcast, and turned into a
					// notification only when mbRunning is false.
					mChattingMgr.InsertChattingData(message.GetIndex(), _jid, _name, _date, 0, message.GetDate(), message.GetUserName(), message.GetContentType(), message.GetContent());
					Intent iInChat = new Intent();
					iInChat.setAction(ACTION_IN_CHAT_MESSAGE);					
					iInChat.putExtra("message", _name + UCService.this.getResources().getString(R.string.tong_msg92));
					MyApplication.getAppContext().sendBroadcast(iInChat);
					if (mbRunning == false) {
						if (message.GetContentType().equals("image")) {
							ShowNotification_Chatting(this, R.drawable.icon, mStorage.getCompanyName(), _name + UCService.this.getResources().getString(R.string.tong_msg92), UCService.this.getResources().getString(R.string.tong_msg89), message.GetIndex(), message.GetGroup());
						}
						else if (message.GetContentType().equals("video")) {
							ShowNotification_Chatting(this, R.drawable.icon, mStorage.getCompanyName(), _name + UCService.this.getResources().getString(R.string.tong_msg92), UCService.this.getResources().getString(R.string.tong_msg98), message.GetIndex(), message.GetGroup());
						}
						else {
							ShowNotification_Chatting(this, R.drawable.icon, mStorage.getCompanyName(), _name + UCService.this.getResources().getString(R.string.tong_msg92), message.GetContent(), message.GetIndex(), message.GetGroup());
						}
					}
				}
				if (mlo_record_message != null) {
					mlo_record_message.UpdateMessageData();
				}
				SetNewMessageCount();
			}
		}
	}	
	
	/**
	 * Items without a last date are skipped. For media items the last message becomes a label and
	 * for invite or out it becomes empty. Screen refresh and count update happen once per item.
	 */
	void IQpacketListener_notechatlist(Packet _p) {
		NoteChatListPacket p = (NoteChatListPacket)_p;
		if (p.getType() == Type.ERROR) {
		}
		else {
			for (NoteChatListPacket.Item i : p.getNoteItems()) {
				if (i.GetLastDate().length()>0) {
					// Fractions are dropped before scaling, as in IQPacketListener_noteform1.
					long _date = (long)Double.parseDouble(i.GetLastDate()) * 1000;
					String _lastmsg = i.GetLastChat();
					
					if (i.GetChatType().equals("invite")) _lastmsg = ""; 
					else if (i.GetChatType().equals("image")) _lastmsg = MyApplication.getAppContext().getResources().getString(R.string.tong_msg89);
					else if (i.GetChatType().equals("video")) _lastmsg = MyApplication.getAppContext().getResources().getString(R.string.tong_msg85);
					else if (i.GetChatType().equals("Record")) _lastmsg = MyApplication.getAppContext().getResources().getString(R.string.tong_msg87);
					else if (i.GetChatType().equals("out")) _lastmsg = "";
					
					mChattingMgr.InsertChattingRoom(i.GetID(), i.GetGroup(), i.GetBatchCount(), i.GetNotRecvCount(), _lastmsg, _date, i.GetAlias());					
					if (mlo_record_message != null) mlo_record_message.UpdateMessageData();
					SetNewMessageCount();
				}
			}
		}
	}
	
	/**
	 * Only a successful reply acts.
	 */
	void IQpacketListener_config(Packet _p) {		
		ConfigPacket cp = (ConfigPacket)_p;		
		if (cp.getType() == Type.ERROR) {
		}
		else {
			// The server has the new password: the FMC info brings it to storage and the SIP account (VoipSetting).
			SendGetFMCInfo();
		}
	}
	
	/**
	 * Neither outcome takes any action.
	 */
	void IQpacketListener_pushinfo(Packet _p) {
		PushInfoPacket pi = (PushInfoPacket)_p;
		if (pi.getType() == Type.ERROR) {

		}
		else {
			
		}
	}
	/**
	 * arg1 is 1 with the packet on success and 0 with an empty string on error.
	 */
	void IQPacketListener_fmcinfo(Packet _p) {
		FmcInfoPacket msg = (FmcInfoPacket)_p;
		if (msg.getType() == Type.ERROR) {
			SendMessageToClients(MSG_VOIP_SETTING, 0, 0, "");
		}
		else {			
			SendMessageToClients(MSG_VOIP_SETTING, 1, 0, msg);
		}
	}
	void IQpacketListener_getdigest(Packet _p) {						
		GetDigestPacket p = (GetDigestPacket)_p;
		if (p.getType() == Type.ERROR) {
			SendMessageToClients(MSG_GET_DIGEST_FAILED, 0, 0, null);
		}
		else {
			SendMessageToClients(MSG_GET_DIGEST_SUCCESS,0,0,p.GetDigest());
		}
	}
	void IQPacketListener_chatstart(Packet _p) {
		ChatStartPacket message = (ChatStartPacket)_p;
		if (message.getType() == Type.ERROR) {
			if (mlo_chatting != null) mlo_chatting.SetRoomIDError();
		}
		else {
			if (mlo_chatting != null) mlo_chatting.SetRoomID(message.GetIndex());
		}
	}
	
	
	void IQPacketListener_notechat1(Packet _p) {
		NoteChat1Packet p = (NoteChat1Packet)_p;
		if (p.getType() == Type.ERROR) {
		}
		else {
			
		}
	}

	/**
	 * "result2" is "1" on error and the server's value otherwise; any exception drops the
	 * broadcast.
	 */
	void IQpacketListener_pushreq(Packet _p) {
		try {
			PushReqPacket packet = (PushReqPacket)_p;
			Intent i = new Intent();
			i.setAction(ACTION_IN_PUSHREQ_MESSAGE);
			if (packet.getType()==Type.ERROR) {
				i.putExtra("result2", "1");
			}
			else {
				i.putExtra("result2", packet.GetResult2());
			}
			MyApplication.getAppContext().sendBroadcast(i);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Neither outcome takes any action.
	 */
	void IQpacketListener_fmcinit(Packet _p) {		
		FmcInitPacket fip = (FmcInitPacket)_p;
		if (fip.getType() == Type.ERROR) {
			
		}
		else {
			
		}
	}	
	void IQpacketListener_fmcregi(Packet _p) {				
		FmcRegiPacket frp = (FmcRegiPacket)_p;		
		if (frp.getType() == Type.ERROR) {
			
		}
		else {
			
		}
	}
	
	
	
	/**
	 * Success sets the sender address, "account@service/Android", that most later requests use.
	 * arg1 is 1 in both outcomes, and on success the login token is the object.
	 */
	void IQpacketListener_setupauth(Packet _p) {
		SetupAuthPacket p = (SetupAuthPacket)_p;
		if (p.getType() == Type.ERROR) {
			SendMessageToClients(MSG_SET_SETUPAUTH_FAILED, 1, 0, "");
		}
		else {
			mStorage.setXmppFrom(mStorage.getAccount() + "@" + UCService.mConnection.getServiceName() + "/" + mResource);
			SendMessageToClients(MSG_SET_SETUPAUTH_SUCCESS, 1, 0, p.GetLoginToken());
		}
	}
	/**
	 * A missing app version falls back to mVersion. The dialer and video flags are applied only in
	 * ASP mode. Clients get the counts as "note,talk,notice,tel", e.g. "2,5,0,1".
	 */
	void IQpacketListener_login(Packet _p) {
		CfxLoginPacket p = (CfxLoginPacket)_p;
		if (p.getType() == Type.ERROR) {
			SendMessageToClients(MSG_CFX_LOGIN_FAILED, 0, 0, "");
		}
		else {
			if (p.GetAppVersion().length()<=0) mStorage.setAppVersionFromServer(UCService.mVersion);
			else mStorage.setAppVersionFromServer(p.GetAppVersion());			
			
			mStorage.setAppUrl(p.GetAppUrl());
			mStorage.setFileUploadUrl(p.GetFileUpload());
			mStorage.setImageUploadUrl(p.GetImageUpload());
			
			if (mModuleType == ModuleType.ASP) {
				mStorage.setUseFmcDialer(p.GetFmcUse());
				mStorage.setUseFmsDialer(p.GetFmsUse());
				mStorage.setUseVideoCall(p.GetVideoCall());
			}
			
			SendMessageToClients(MSG_CFX_LOGIN_SUCCESS, 0, 0, p.GetNoteCount() + "," + p.GetTalkCount() + "," + p.GetNoticeCount() + "," + p.GetTelCount());
		}
	}
	
	/**
	 * Reloads the roster into mPGM: a contact with no group goes under the default group, and a
	 * contact in several groups is added as a separate person object in each group.
	 */
	static void SetRosterData() {
		UCService.mConnection.InitRosterRoster();
		mRoster = UCService.mConnection.getRoster();

		RosterGroup rrg = UCService.mConnection.getRoster().getGroup(MyApplication.getAppContext().getResources().getString(R.string.tong_msg80));
		if (rrg == null) {
			UCService.mConnection.getRoster().createGroup(MyApplication.getAppContext().getResources().getString(R.string.tong_msg80));
		}
		mPGM.mygroup_AddGroup(MyApplication.getAppContext().getResources().getString(R.string.tong_msg80));
		
        Collection<RosterEntry> entries = mRoster.getEntries();
        for(RosterEntry entry:entries)
        {
        	if (entry.getGroups().size()<=0) {
        		person p = new person(entry.getUser(), 
    					entry.getName(), 
    					entry.getUASetting(), 
    					entry.getImageLink(), 
    					entry.getDepartName(), 
    					entry.getPosition(), 
    					entry.getUCMessage(), 
    					entry.getMobilePub01(), 
    					entry.getMobilePub02(), 
    					entry.getMobilePri01(), 
    					entry.getMobilePri02(),
    					entry.getHomeNumber(),
    					entry.getOfficePub(), 
    					entry.getOfficePri(), 
    					entry.getOfficeFax(),
    					entry.getG01(),
    					entry.getG02(),
    					entry.getEtc01(), 
    					entry.getEtc02(), 
    					entry.getEtc03(),
    					entry.getEmail(),
    					entry.getFullDepartName(), 
    					entry.getWorks(), 
    					entry.getRank(),
    					false);    			
        		mPGM.mygroup_AddGroupItem(MyApplication.getAppContext().getResources().getString(R.string.tong_msg80), p);        		
        	}
        	else {
				Collection<RosterGroup> rgs = entry.getGroups();
				for (RosterGroup rg : rgs) {
					mPGM.mygroup_AddGroup(rg.getName());
					person p = new person(entry.getUser(), 
	    					entry.getName(), 
	    					entry.getUASetting(), 
	    					entry.getImageLink(), 
	    					entry.getDepartName(), 
	    					entry.getPosition(), 
	    					entry.getUCMessage(), 
	    					entry.getMobilePub01(), 
	    					entry.getMobilePub02(), 
	    					entry.getMobilePri01(), 
	    					entry.getMobilePri02(),
	    					entry.getHomeNumber(),
	    					entry.getOfficePub(), 
	    					entry.getOfficePri(), 
	    					entry.getOfficeFax(),
	    					entry.getG01(),
	    					entry.getG02(),
	    					entry.getEtc01(), 
	    					entry.getEtc02(), 
	    					entry.getEtc03(),
	    					entry.getEmail(),
	    					entry.getFullDepartName(), 
	    					entry.getWorks(), 
	    					entry.getRank(),
	    					false);
					mPGM.mygroup_AddGroupItem(rg.getName(), p);
				}
			}           
        }
	}
	
	/**
	 * Subscription requests are accepted automatically. Added entries are mirrored into mPGM and
	 * deleted ones removed by JID, while updates and presence changes are ignored. Each call
	 * registers one more listener on the roster.
	 */
	static void SetRosterListener() {
        final Roster roster = UCService.mConnection.getRoster();
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);        
        roster.addRosterListener(new RosterListener() {
			@Override public void entriesAdded(Collection<String> addresses) {
				for (String _jid : addresses) {
					RosterEntry entry = roster.getEntry(_jid);
	        		person  p = new person(entry.getUser(), 
	    					entry.getName(), 
	    					entry.getUASetting(), 
	    					entry.getImageLink(), 
	    					entry.getDepartName(), 
	    					entry.getPosition(), 
	    					entry.getUCMessage(), 
	    					entry.getMobilePub01(), 
	    					entry.getMobilePub02(), 
	    					entry.getMobilePri01(), 
	    					entry.getMobilePri02(),
	    					entry.getHomeNumber(),
	    					entry.getOfficePub(), 
	    					entry.getOfficePri(), 
	    					entry.getOfficeFax(),
	    					entry.getG01(),
	    					entry.getG02(),
	    					entry.getEtc01(), 
	    					entry.getEtc02(), 
	    					entry.getEtc03(),
	    					entry.getEmail(),
	    					entry.getFullDepartName(), 
	    					entry.getWorks(), 
	    					entry.getRank(),
	    					false);					
					// As in SetRosterData, an entry without groups goes under the default group.
					if (entry.getGroups().size()<=0) {
						UCService.mPGM.mygroup_AddGroupItem(MyApplication.getAppContext().getResources().getString(R.string.tong_msg80), p);
					}
					for (RosterGroup rg : entry.getGroups()) {
						UCService.mPGM.mygroup_AddGroup(rg.getName());
						UCService.mPGM.mygroup_AddGroupItem(rg.getName(), p);
					}	        		
				}
				if (UCService.mlo_mygroup != null) UCService.mlo_mygroup .entriesAdded();
			}
			@Override public void entriesDeleted(Collection<String> addresses) {
				for (String name : addresses) {
					UCService.mPGM.mygroup_DeleteGroupItem(name);
				}
				if (UCService.mlo_mygroup != null) UCService.mlo_mygroup.UpdateGroupData();
			}
			@Override public void entriesUpdated(Collection<String> addresses) {}
			@Override public void presenceChanged(Presence presence) {}
        	});        
	}
	
	/**
	 * Both kinds of close clear the connected flag, wait five seconds on the calling thread, and
	 * then tell clients; reconnection callbacks take no action.
	 */
	void XMPP_ConnectionListener() {
		UCService.mConnection.addConnectionListener(new ConnectionListener() {
			@Override public void connectionClosed() {
				mStorage.setServiceConnected(false);
				try {
					Thread.sleep(5000);
				}
				catch (Exception e) {}
				SendMessageToClients(MSG_SERVER_DISCONNECT,0,0,null);
			}
			@Override public void connectionClosedOnError(Exception arg0) {
				mStorage.setServiceConnected(false);
				try {
					Thread.sleep(5000);
				}
				catch (Exception e) {}
				SendMessageToClients(MSG_SERVER_DISCONNECT, 0, 0, null);
				
			}
			@Override public void reconnectingIn(int seconds) {}
			@Override public void reconnectionSuccessful() {}
			@Override public void reconnectionFailed(Exception arg0) {}
		});
	}	
	
	/**
	 * Wakes the CPU first. On a locked screen it posts notification 0 and opens the C2dm_Dialog
	 * screen; otherwise it shows the custom toast and posts the same notification.
	 */
	void ShowToast(String _message) {
		PushWakeLock.acquireCpuWakeLock(MyApplication.getAppContext());
		KeyguardManager km = (KeyguardManager)MyApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode()) {
			if (mNM == null) mNM = (NotificationManager)MyApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
			CharSequence tickerText = mStorage.getCompanyName();	       
	        Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        Intent mainIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
	        mainIntent.putExtra("withpush", true);
	        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        PendingIntent pintent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(MyApplication.getAppContext(), mStorage.getCompanyName(), _message, pintent);	        
	        // Id 0 is shared with ShowNotification_Chatting, so each new alert replaces whichever
	        // one was shown before.
	        mNM.cancel(0);
	        mNM.notify(0, notification);
	        Intent i = new Intent(MyApplication.getAppContext(), C2dm_Dialog.class);
			Bundle b = new Bundle();
			b.putString("title", mStorage.getCompanyName());
			b.putString("msg", _message);
			b.putString("type", "message");
			i.putExtras(b);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApplication.getAppContext().startActivity(i);	
		}
		else {
			// The toast view is inflated here, and only showing the toast is moved to the main
			// thread.
			if (mNM == null) mNM = (NotificationManager)MyApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
			View view = View.inflate(MyApplication.getAppContext(), R.layout.custom_c2dm_toast, null);
			TextView tv_name = (TextView)view.findViewWithTag("name");
			TextView tv_message = (TextView)view.findViewWithTag("message");
			tv_message.setText(_message);
			tv_name.setText(mStorage.getCompanyName());						
			// Shown as C2dm_BroadcastReceiver shows its toast, on the main thread (this runs on the
			// connection's reader thread).
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					Toast toast = new Toast(MyApplication.getAppContext());
					toast.setView(view);
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}
			});
			CharSequence tickerText = mStorage.getCompanyName();
	        Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        Intent mainIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
	        mainIntent.putExtra("withpush", true);
	        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        PendingIntent pintent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(MyApplication.getAppContext(), mStorage.getCompanyName(), _message, pintent);
	        mNM.cancel(0);
	        mNM.notify(0, notification);			
		}
	}

    /**
     * Tapping the notification opens the chat screen with the room id and the group key. mNM must
     * already be set, which onCreate does.
     */
    void ShowNotification_Chatting(Context context, int iconID, String ticker, String title, String message, String _roomid, String _key) {
    	PushWakeLock.acquireCpuWakeLock(MyApplication.getAppContext());
    	
        Notification notification = new Notification(iconID, ticker, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;        
        Intent chatIntent = new Intent(context, lo_chatting.class);
        chatIntent.putExtra("roomid", _roomid);
        chatIntent.putExtra("key", _key);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, pintent);
        // Shares notification id 0 with ShowToast, so a chat alert replaces a memo alert and the
        // other way round.
        mNM.cancel(0);
        mNM.notify(0, notification);
        
        if (mlo_record_message != null) {
			mlo_record_message.UpdateMessageData();
		}
    }	
	/**
	 * Asks the server only when the room has a stored not-received value, which goes out as the
	 * packet's date; IQPacketListener_notechatnotrecv stores the reply.
	 */
	static void SendGetChattingNotRecvCount(String _roomid) {
		String _temp = mChattingMgr.GetChattingNotRecvCount(_roomid);
		if (_temp != null) {
			NoteChatNotRecvPacket p = new NoteChatNotRecvPacket();
			p.setType(IQ.Type.GET);
			p.setFrom(mStorage.getXmppFrom());
			p.setTo(mConnection.getServiceName());
			p.setPacketID("notrecv");
			p.SetIndex(_roomid);
			p.SetDate(_temp);
			UCService.SendPacket(p);
		}
	}
}
