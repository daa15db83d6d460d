/*
 * Holds process-wide VoIP state in static fields and wraps the Linphone engine for SIP calling.
 * SetVoipInfo takes an FmcInfoPacket, stores access codes and the domain, writes account, proxy
 * and codec preferences, and reloads the engine. StartIMS then starts LinphoneService when Wi-Fi
 * is up or mbUse3G allows mobile data. MakeCall, DropCall, hold, transfer and DTMF delegate to
 * LinphoneManager, while mCallListener tracks connection state and opens the call screen for
 * incoming calls. drawCallStateIcon and ReleaseNotification share the status-bar notification with
 * id 88.
 */
package com.sydedex.smartie.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import org.jivesoftware.smack.packet.FmcInfoPacket;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class VoipModule {
	static final String ACTION_ACCEPT_CALL="com.sydedex.smartie.im.action.ACCEPT_CALL";
	static final String ACTION_END_CALL="com.sydedex.smartie.im.action.END_CALL";
	static final String ACTION_MISS_CALL="com.sydedex.smartie.im.action.MISS_CALL";
	static final String ACTION_REGISTER_FAILED="com.sydedex.smartie.im.action.REGISTER_FAILED";
	static final String ACTION_REGISTER_SUCCESS="com.sydedex.smartie.im.action.REGISTER_SUCCESS";
	static final String ACTION_REGISTER_PROGRESS="com.sydedex.smartie.im.action.REGISTER_PROGRESS";	
	static final String ACTION_REGISTER_DEREG="com.sydedex.smartie.im.action.REGISTER_DEREG";
	static final String ACTION_PLAY_RINGBACKTONE="com.sydedex.smartie.im.action.PLAY_RINGBACK_TONE";
	
	/**
	 * These are the invoke values accepted by drawCallStateIcon. Any other value leaves the icon
	 * id at 0.
	 */
	static final int INDICATER_TYPE_CONNECTED = 0;
	static final int INDICATER_TYPE_TRY = 1;
	static final int INDICATER_TYPE_DISCONNECTED = 2;

	static String mDrawCallStateIconNumber = null;
	static String mDrawCallStateIconName = null;
	
	// 통화 상태 표시용 NotificationManager
	static NotificationManager mNotificationManager = null;
	
	/**
	 * Values for mCallType. MakeCall answers the current call when the type is IN and dials when
	 * it is NONE. VoipBroadcastReceiver rejects cellular calls whenever the type is not NONE.
	 */
	static int CALL_TYPE_NONE = 0;
	static int CALL_TYPE_OUT = 1;
	static int CALL_TYPE_IN = 2;
		
	static boolean mbInit = false;
	static boolean mbConnected = false;
	static boolean mbRegister = false;
	static boolean mbCallWait = false;	
	static boolean mbWifiConnected = false;
	static boolean mbUseFMC = false;
	
	/**
	 * When true, StartIMS starts the engine even without Wi-Fi. When false, it starts the engine
	 * only on Wi-Fi.
	 */
	static boolean mbUse3G = true;
	
	static String mRecordType = "USER";
	
	static AudioManager mAudioManager;
	static int mCallType = VoipModule.CALL_TYPE_NONE;

	static String mLocalAddress = "";
	static String mDomain = "";
	static String mAccessCodeFMC = ""; 
	static String mAccessCodeFMS = ""; // from Server
 	/**
 	 * Parsed from the packet's access-count string in SetVoipInfo. It is 0 when that string is
 	 * empty.
 	 */
 	static int mAccessCount = 0;
	String mServerPort = "5060" ;
	
	VoipModule()
	{
	}
		
	/**
	 * Must run before MakeCall, which switches mAudioManager into call mode. Also listens to the
	 * engine for the whole process: an incoming call opens the call screen, and mbConnected follows
	 * the call.
	 */
	static void Init(Context _context)
	{
		mAudioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);		
		LinphoneManager.addListener(mCallListener);
	}

	/**
	 * Only three outcomes are handled. IncomingReceived opens the call screen with the caller's
	 * SIP user name. Connected sets mbConnected. CallEnd or Error clears mbConnected. Every other
	 * state is ignored.
	 */
	static final LinphoneSimpleListener.LinphoneOnCallStateChangedListener mCallListener = new LinphoneSimpleListener.LinphoneOnCallStateChangedListener() {
		public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
			if (state == LinphoneCall.State.IncomingReceived) IncomingCall(call.getRemoteAddress().getUserName());
			else if (state == LinphoneCall.State.Connected) mbConnected = true;
			else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) mbConnected = false;
		}
	};
	
	static void SetVoipInfo(FmcInfoPacket _packet)
	{
		// This is null when Wi-Fi is disabled or reports no connection info.
		mLocalAddress = getLocalIpAddressString(MyApplication.getAppContext());

		mRecordType = _packet.getRecordType();

		mAccessCodeFMS = _packet.getAndroidAccessCode();
		mAccessCodeFMC = _packet.getAccessCode();
		// An empty count string gives 0. Non-numeric text makes parseInt throw
		// NumberFormatException out of SetVoipInfo before any preference is written.
		if(_packet.getAccessCount().length() > 0)
			mAccessCount = Integer.parseInt(_packet.getAccessCount());
		else
			mAccessCount = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	    SharedPreferences.Editor editor = prefs.edit();		
	    
        mDomain = _packet.getDomain();
        // Falls back to the server IP when the packet has no domain, so the stored domain is empty
        // only when both are.
        if(mDomain.length() <= 0)
        	mDomain = _packet.getFmcServerIP();
        
        editor.putString(MyApplication.getAppContext().getString(R.string.pref_username_key), _packet.getFmcID());
        editor.putString(MyApplication.getAppContext().getString(R.string.pref_passwd_key), _packet.getFmcPassword());
        editor.putString(MyApplication.getAppContext().getString(R.string.pref_domain_key), mDomain);
        // The proxy is stored as host and port joined by a colon; for example, a port of "5060"
        // gives "host:5060".
        editor.putString(MyApplication.getAppContext().getString(R.string.pref_proxy_key), _packet.getFmcServerIP() + ":" + _packet.getFmcServerPort());
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_enable_outbound_proxy_key), true);
        // Audio codecs are narrowed so that only PCMU and PCMA stay enabled. This key is a literal
        // string, while the others come from resources. All four video codecs below are enabled.
        editor.putBoolean("pref_codec_speex16_key", false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_speex8_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_ilbc_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_gsm_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_g722_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_amr_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_amrwb_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_silk24_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_silk16_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_silk12_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_silk8_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_pcmu_key), true);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_pcma_key), true);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_codec_g729_key), false);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_video_codec_h263_key), true);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_video_codec_h264_key), true);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_video_codec_vp8_key), true);
        editor.putBoolean(MyApplication.getAppContext().getString(R.string.pref_video_codec_mpeg4_key), true);
        
        // commit writes synchronously, so the engine sees the new values when initFromConf reads
        // them just below.
        editor.commit();
        
        // Engine errors are swallowed, and mbInit becomes true whether or not the reload
        // succeeded.
        try {
			LinphoneManager.getInstance().initializePayloads();
			LinphoneManager.getInstance().initFromConf();
		} catch (Exception e) {
		}
		
		mbInit = true;
	}

	/**
	 * Wi-Fi counts as alive only when the detailed state, the state, availability and isConnected
	 * all agree.
	 */
	static boolean GetWifiAlive()
	{
		ConnectivityManager connectivitymanager;
		NetworkInfo netinfo;
		boolean mWifiConnected;
		connectivitymanager = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		netinfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mWifiConnected = (netinfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);
		mWifiConnected &= (netinfo.getState() == NetworkInfo.State.CONNECTED);
		mWifiConnected &= netinfo.isAvailable();		
		mWifiConnected &= netinfo.isConnected();		
		return mWifiConnected;
	}
	
	/**
	 * Also refreshes mbWifiConnected. Returns 1 when a start request was issued without an
	 * exception. Returns 0 when there is no Wi-Fi and mbUse3G is false, or when startService
	 * threw.
	 */
	static int StartIMS()
	{
		int result = 0;
		mbWifiConnected = GetWifiAlive();
		if(mbWifiConnected)
		{
			try
			{
				MyApplication.getAppContext().startService(new Intent(Intent.ACTION_MAIN).setClass(MyApplication.getAppContext(), LinphoneService.class));
				result = 1;
			}
			catch(Exception e)
			{
			}
		}		
		else
		{
			if(mbUse3G)
			{
				try
				{
					MyApplication.getAppContext().startService(new Intent(Intent.ACTION_MAIN).setClass(MyApplication.getAppContext(), LinphoneService.class));
					result = 1;
				}
				catch(Exception e)
				{
				}
			}

		}
		
		return result;
	}
	
	static void StopIMS()
	{
		// The flags are cleared before the stop request, so readers see the disconnected state
		// immediately rather than after the service shuts down.
		mbConnected = false;
		mbRegister = false;
		MyApplication.getAppContext().stopService(new Intent(Intent.ACTION_MAIN).setClass(MyApplication.getAppContext(), LinphoneService.class));
	}
	
	static void HoldOn(LinphoneCall _call)
	{
		// A null call is ignored. Otherwise the engine pauses it, and HoldOff resumes it the same
		// way.
		if(_call != null)
		{
			LinphoneCore lcr = LinphoneManager.getLc();
			lcr.pauseCall(_call);
		}
	}

	static void HoldOff(LinphoneCall _call)
	{
		if(_call != null)
		{
			LinphoneCore lcr = LinphoneManager.getLc();
			lcr.resumeCall(_call);
		}		
	}
		
	static void TransferCall(LinphoneCall _call, String _number)
	{
		if(_call != null)
		{
			LinphoneCore lcr = LinphoneManager.getLc();
			lcr.transferCall(_call, _number);		
		}
	}
	
	static void SendDTMF(char _key)
	{	
		LinphoneCore lcr = LinphoneManager.getLc();			
		// Keys are sent only during an active engine call. Otherwise the key is dropped silently.
		if (lcr.isIncall()) 			
		{
			lcr.sendDtmf(_key);
		}
	}
	
	static void IncomingCall(String _number)
	{
		// The CPU wake lock is taken before the call screen is launched, so the device stays awake
		// to show it. NEW_TASK is needed because the application context is not an activity.
		PushWakeLock.acquireCpuWakeLock(MyApplication.getAppContext());
    	Intent i = new Intent(MyApplication.getAppContext(), lo_incall.class);
    	i.putExtra("incoming", true);
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         			
    	MyApplication.getAppContext().startActivity(i);
	}
	
	public static String getLocalIpAddressString(Context _context)
	{
	    // This function gets the devices IP address
	    WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

	    if (wifiManager.isWifiEnabled())
	    {
	        WifiInfo info = wifiManager.getConnectionInfo();

	        if (info != null)
	        {
	            return intToIP(info.getIpAddress());
	        }
	    }

	    return null;
	}	
	
	private static String intToIP(int ip)
	{
	    return Integer.toString( ip & 0xff ) + '.' +
	        Integer.toString( ip >> 8 & 0xff ) + '.' +
	        Integer.toString( ip >> 16 & 0xff ) + '.' +
	        Integer.toString( ip >> 24 & 0xff );
	}	
	
	static void SetStatus(String _message)
	{
		
	}
	
	/**
	 * Returns -1 when the cellular line is not idle, and 1 otherwise. With CALL_TYPE_IN it accepts
	 * the current engine call. With CALL_TYPE_OUT it does nothing and still returns 1.
	 */
	static int MakeCall(boolean _video, String _number)
	{
	    if(mCallType == CALL_TYPE_IN)
	    {
			LinphoneCall in_call = LinphoneManager.getLc().getCurrentCall();
			LinphoneManager.getInstance().acceptCall(in_call);
	    }
	    else if(mCallType == CALL_TYPE_NONE)
	    {
		    TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				return -1;
			
		    // Relies on Init having set mAudioManager. The audio mode switches to in-call before
		    // dialing.
		    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		    
		    if(_video)
		    {
		    	LinphoneManager.getInstance().newOutgoingCall(_number);
		    }
		    else
		    {
		    	LinphoneManager.getInstance().newOutgoingCallOnlyAudio(_number);
		    }	    
		    
		    // This is set after the dial request, so the broadcast receiver starts rejecting
		    // cellular calls from here on.
		    mCallType = CALL_TYPE_OUT;
	 	}
	    
	    return 1;	
	}
	
	static boolean DropCall()
	{
		return LinphoneManager.getInstance().terminateCall();
	}

	/**
	 * 음성/영상 통화 상태를 표시하는 아이콘을 그린다.
	 * @param invoke 0: Connected 상태 1: Try 상태 2: Disconnected 상태
	 * @param phoneNumber 전화 번호
	 */
	public static void drawCallStateIcon(int invoke, String phoneNumber) {
		// The default branch leaves IconID at 0.
		int IconID = 0;
		// Kept in a static field so ReleaseNotification can cancel it. ReleaseNotification does
		// nothing until this method has run once.
		mNotificationManager =
    			(NotificationManager)MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		switch(invoke) {
			case INDICATER_TYPE_CONNECTED: 	
				IconID = R.drawable.indicatebar_fmc_stat_connt;	
				break;
			case INDICATER_TYPE_TRY:
				IconID = R.drawable.indicatebar_fmc_stat_trying;
				break;
			case INDICATER_TYPE_DISCONNECTED: 
				IconID = R.drawable.indicatebar_fmc_stat_disconnt;
				break;
			default: break;
		}

	    Notification notification = new Notification();
		notification.icon = IconID;		
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away by the user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.setComponent( new ComponentName(MyApplication.getAppContext(), MainActivity.class) );
		// Tapping the notification opens MainActivity as a launcher intent. FLAG_UPDATE_CURRENT
		// reuses the existing PendingIntent for request code 0.
		PendingIntent pintent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(MyApplication.getAppContext().getPackageName(), R.layout.call_notification);
		contentView.setImageViewResource(R.id.voip_statusbar_icon, IconID);
		contentView.setTextViewText(R.id.voip_statusbar_title, phoneNumber);
		notification.contentView = contentView;

		notification.setLatestEventInfo(MyApplication.getAppContext(), MyApplication.getAppContext().getResources().getString(R.string.app_name), phoneNumber, pintent);
		
		// Id 88 is shared with ReleaseNotification, so repeated calls replace the same
		// notification instead of adding new ones.
		mNotificationManager.notify(88, notification);
	}

	/**
	 * 음성/영상 통화 상태 아이콘을 제거한다.
	 */
	public static void ReleaseNotification() {
    	if( mNotificationManager!=null) {
    		mNotificationManager.cancel(88);
    	}
	}
}
