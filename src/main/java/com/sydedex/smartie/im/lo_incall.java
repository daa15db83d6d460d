/*
 * Runs the full-screen call screen for one SIP call, incoming or outgoing, from ringing to the end
 * tone. onCreate reads the intent extras and builds the layout. For an outgoing call it sends
 * requests through UCService and waits for the answer before placing the call: either an
 * IN_FMCREQ_MESSAGE broadcast or the five-second SearchTimeTask. Linphone call-state callbacks are
 * turned into messages for mHandler, and app broadcasts arrive in mReceiver; both drive the same
 * UI methods. Every end path meets in onEndLayoutChange, which runs once, writes the call log,
 * plays a tone and finishes the activity two seconds later.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.VideoCallActivity;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Version;

/**
 * The activity is its own click listener for every button, its own Linphone call-state listener
 * (added in onCreate, removed in onDestroy) and its own proximity-sensor listener (registered in
 * onStart, unregistered in onStop).
 */
public class lo_incall extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener, SensorEventListener {

	/**
	 * Holds the last orientation bucket in degrees (0, 90, 180 or 270); it starts at -1, so the
	 * first known reading always counts as a change.
	 */
	private int mAlwaysChangingPhoneAngle = -1;
	private OrientationEventListener mOrientationHelper;
	
	/**
	 * Message codes for mHandler; only their difference matters. END_CALL is posted with a 2000 ms
	 * delay by onEndLayoutChange, and the rest come from call-state callbacks or SearchTimeTask.
	 */
	private static final int END_CALL = 2;
	private static final int END_SIP_CALL = 3;
	private static final int START_SIP_CALL = 4;
	private static final int OUTGOING_INIT = 5;
	private static final int OUTGOING_EARLY_MEDIA = 6;
	private static final int END_BY_TIMER = 7;
	private static final int CALL_BY_TIMER = 8;
	private static final int END_SIP_CALL_BY_BUSY = 9;
	/**
	 * Request code passed to startActivityForResult for VideoCallActivity; finishActivity uses it
	 * to close that screen when video stops.
	 */
	private static final int video_activity = 100;
	
	LinphoneCall mCurrentCall = null;
	ImageView mIV_Profile;
	WebView mWV_Profile;
	RelativeLayout mBackGround;
	LinearLayout mLL_Menu01;
	LinearLayout mLL_Menu02;
	LinearLayout mCallDialPad;
	Chronometer mCallTimer;
	TextView mCallerName;
	TextView mDialerInput;
	TextView mDialerInput_transfer;
	Button mBT_Address;
	Button mBT_Transfer;
	Button mBT_Dial;
	Button mBT_DialHide;
	Button mBT_TransferCall;
	Button mBT_TransferCallCancel;
	ImageButton mBT_NumberDelete;
	ToggleButton mTB_Hold;
	ToggleButton mTB_Mute;
	ToggleButton mTB_Speaker;
	Button mBtnCall;
	Button mBtnDrop;
	Animation mAnim;
	View v;
	boolean mbMute = false;
	/**
	 * Set when the IN_FMCREQ result is "2". OnRecvMakeCall then waits one second before dialing,
	 * and onEndLayoutChange then sends the "N" push. It is cleared by SIP state messages and
	 * CallByTimer.
	 */
	boolean mbRecvCallWait = false;
	/**
	 * Set by any IN_FMCREQ result. While it stays false, ending an outgoing call sends the "N"
	 * push request.
	 */
	boolean mbRecvCallType = false;
	/**
	 * Drives the outgoing wait. It is non-null only between onCreate and the first OnRecvMakeCall,
	 * which cancels it and sets it to null, so the call is placed at most once through that
	 * method.
	 */
	Timer mSearchTimer = null;
	String mCallLogName = "";
	String mCallLogNumber;
	/**
	 * The miss and drop flags together choose the call log type in saveCallLog. A missed incoming
	 * call that the user dropped is still logged as incoming.
	 */
	boolean mbMissCall = false;
	boolean mbDropCall = false;
	/**
	 * True once a profile image URL has arrived. Every layout switch then shows or hides the
	 * WebView instead of the ImageView.
	 */
	boolean mbViewWebProfile = false;
	/**
	 * Wall-clock start time, set only when the call connects. If it stays null, saveCallLog logs
	 * the current time and a duration of 0.
	 */
	Long mCallStartTime;
	Long mCallDuration;
	GlobalStorage mStorage = new GlobalStorage();
	/**
	 * Alternate number from the CID broadcast, possibly prefixed with the access code. When
	 * non-empty, SearchTimeTask redials it through CALL_BY_TIMER instead of ending the call.
	 */
	String mSecondNumber = "";
	boolean mIncoming = false;
	boolean mVideoCall = false;
	/**
	 * One-shot guard: the first end path to reach onEndLayoutChange sets it, later ones return at
	 * once, and playWaitRingBackTone refuses to start after it.
	 */
	boolean mbEndCall = false;
	String mTargetNumber;
	ImageButton mBT_Dialpad00;
	ImageButton mBT_Dialpad01;
	ImageButton mBT_Dialpad02;
	ImageButton mBT_Dialpad03;
	ImageButton mBT_Dialpad04;
	ImageButton mBT_Dialpad05;
	ImageButton mBT_Dialpad06;
	ImageButton mBT_Dialpad07;
	ImageButton mBT_Dialpad08;
	ImageButton mBT_Dialpad09;
	ImageButton mBT_Dialpadstar;
	ImageButton mBT_Dialpadsharp;
	ToneGenerator mRingToneGenerator = null;
	ToneGenerator mCallEndToneGenerator = null;
	MediaPlayer mRingToneMP = null;
	MediaPlayer mCallBusyMP = null;
	Ringtone mRingtone = null;
	Vibrator mVibrator = null;
	/**
	 * Vibration pattern: wait 0 ms, vibrate 2000 ms, pause 1000 ms. With repeat index 1 it loops 2
	 * s on and 1 s off until cancel.
	 */
	long[] mVibratorPatten = {0,2000,1000};
	
	private Sensor mSensor;
	private SensorManager mSensorManager;
	ImageView mLockImageView;
	
    /**
     * Receives the app's call-control broadcasts, registered in onCreate under a permission. Runs
     * on the main thread, so it may touch views directly.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			
        	// An external end request takes the same path as a SIP end: unknown picture, then the
        	// normal (not busy) end layout.
        	if (intent.getAction().equals("com.sydedex.smartie.im.action.END_CALL")) {
        		
            	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
        		
        		onEndLayoutChange(false);
        		
        	} else if (intent.getAction().equals("com.sydedex.smartie.im.action.MISS_CALL")) {
        		
        		// Marks the call missed before ending, so saveCallLog can record MISSED_TYPE for
        		// an incoming call the user did not drop.
        		mbMissCall = true;
        		
            	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
                	
        		onEndLayoutChange(false);
        		
        	} else if (intent.getAction().equals("com.sydedex.smartie.im.action.ACCEPT_CALL")) {
        		
        		// Another component has answered the call, so only the UI is switched to the
        		// connected state here.
        		SetConnectedCall();
        		
        	} else if (intent.getAction().equals("com.sydedex.smartie.im.action.PLAY_RINGBACK_TONE")) {
        		
        		playSoundRingback();
        		
        	} else if (intent.getAction().equals("com.sydedex.smartie.im.action.IN_CID_MESSAGE")) {
        		
        		String _name = intent.getStringExtra("name");
        		String _departname = intent.getStringExtra("departname");
        		String _position = intent.getStringExtra("position");
        		String _image = intent.getStringExtra("image");
        		mSecondNumber = intent.getStringExtra("second_number");
        		
        		// A second number longer than the access count gets the FMC access code prepended.
        		// The caller name line keeps showing mCallLogNumber, not this number.
        		if (mSecondNumber.length() > VoipModule.mAccessCount) {
        			mSecondNumber = VoipModule.mAccessCodeFMC + mSecondNumber;
        		}
        		
        		// A non-empty image URL swaps the ImageView for a transparent WebView that shows
        		// the picture through the HTML built in creHtmlBody_image.
        		if (_image.length() > 0) {
        			mbViewWebProfile = true;
        			mIV_Profile.setVisibility(View.GONE);
        			mWV_Profile.setBackgroundColor(Color.TRANSPARENT);
        			mWV_Profile.loadDataWithBaseURL(null, creHtmlBody_image(_image), "text/html", "utf-8", null);
        			mWV_Profile.setVisibility(View.VISIBLE);
        		}
        		
        		// The name is kept for the CACHED_NAME column written by saveCallLog.
        		mCallLogName = _name;
        		
        		// set the name
        		mCallerName.setText(_name + " " + _position + "\r\n" + _departname + "\r\n" + mCallLogNumber);
        		
        	} else if (intent.getAction().equals("com.sydedex.smartie.im.action.IN_FMCREQ_MESSAGE")) {
        		
        		String _result2 = intent.getStringExtra("result2");
        		
        		// The result code picks the outcome. "0" stops the wait and ends normally. "1"
        		// places the SIP call now. "2" keeps waiting with a looping wait tone. "3" stops
        		// the wait and ends with the busy tone. Any other value only leaves mbRecvCallType
        		// unchanged.
        		if (_result2.equals("0")) {
        			
        			mbRecvCallType = true;
        			
        			if (mSearchTimer != null) mSearchTimer.cancel();
        			
                	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
                	
                	onEndLayoutChange(false);
                	
        		} else if (_result2.equals("1")) {
        			
        			mbRecvCallType = true;
        			
        			// The wait tone is stopped before the ringback starts, so the two never
        			// overlap. OnRecvMakeCall then dials mTargetNumber if the search timer is
        			// still live.
        			stopWaitRingBackTone();
        			playSoundRingback();
        			OnRecvMakeCall();	
        			
        		} else if (_result2.equals("2")) {
        			
        			mbRecvCallType = true;
        			mbRecvCallWait = true;
        			
        			// The wait tone loops until a later result, a SIP state change or the end path
        			// stops it.
        			playWaitRingBackTone();
        			
        		} else if (_result2.equals("3")) {
 
        			mbRecvCallType = true;
        			
        			if (mSearchTimer != null) mSearchTimer.cancel();
        			
                	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
                	
                	onEndLayoutChange(true);
        		}

        	}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lo_incall);
		
		// Registering before the window is set up means call-state callbacks can arrive during the
		// rest of onCreate; they only queue messages on mHandler.
		LinphoneManager.addListener(this);
		
        // Lets the call screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
        		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
        		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Bundle extras = getIntent().getExtras();
        
        // Bundle.getBoolean returns false when the key is absent, so a launch without "incoming"
        // is treated as outgoing. The video flag is read only for outgoing calls.
        mIncoming = extras.getBoolean("incoming");
        
        if (!mIncoming) {
        	mVideoCall = extras.getBoolean("videocall");
        }
        
        // Sets the shared call type that playSoundRingback and playSoundRingback2 use to pick the
        // ringback tone or the ringtone.
        if (mIncoming) VoipModule.mCallType = VoipModule.CALL_TYPE_IN;
        else VoipModule.mCallType = VoipModule.CALL_TYPE_OUT;
        
    	mStorage.init(this);
    	
    	mbRecvCallWait = false;
    	
		mBtnDrop = (Button) findViewById(R.id.callDisable);
		mBtnCall = (Button) findViewById(R.id.callEnable);

		mBtnCall.setOnClickListener(this);
		mBtnDrop.setOnClickListener(this);

		mDialerInput = (TextView) findViewById(R.id.lo_incall_tv_dtmf);
		mDialerInput_transfer = (TextView) findViewById(R.id.lo_incall_tv_transfer);
		mBackGround = (RelativeLayout) findViewById(R.id.voipinoutcallscreen);
		mLL_Menu01 = (LinearLayout) findViewById(R.id.lo_incall_menu01);
		mLL_Menu02 = (LinearLayout) findViewById(R.id.lo_incall_menu02);
		mCallDialPad = (LinearLayout) findViewById(R.id.firstCallDialPad);
        mIV_Profile = (ImageView) findViewById(R.id.lo_incall_ib_profile);
        mWV_Profile = (WebView) findViewById(R.id.lo_incall_wb_profile);
		mCallTimer = (Chronometer) findViewById(R.id.CallTimer);
		mCallerName = (TextView) findViewById(R.id.CallNameView);

		// Setting the call UI buttons.
		mTB_Speaker = (ToggleButton) findViewById(R.id.speakerPhone);
		mTB_Mute = (ToggleButton) findViewById(R.id.soundDisable);
		mTB_Hold = (ToggleButton) findViewById(R.id.callHold);
		
		// Speakerphone always starts off, even if the previous call left it on.
		mTB_Speaker.setChecked(false);
		turnOnSpeaker(this, false);
		// Mute and hold stay disabled until SetConnectedCall enables them.
		mTB_Mute.setEnabled(false);
		mTB_Hold.setEnabled(false);
		mTB_Hold.setChecked(false);
		
		mTB_Speaker.setOnClickListener(this);
		mTB_Mute.setOnClickListener(this);
		mTB_Hold.setOnClickListener(this);
				
		mBT_Transfer = (Button) findViewById(R.id.transferCall);
		mBT_Address = (Button) findViewById(R.id.callAddress);
		mBT_Dial = (Button) findViewById(R.id.dialPad);
		mBT_DialHide = (Button) findViewById(R.id.dialHide);
		mBT_TransferCall = (Button) findViewById(R.id.dialTransfer);
		mBT_TransferCallCancel = (Button) findViewById(R.id.dialTransferCancel);
		mBT_NumberDelete = (ImageButton) findViewById(R.id.numberDeleteButton);
		
		mBT_NumberDelete.setOnClickListener(this);

		// Transfer, address and dial pad are disabled until the call connects. SetConnectedCall
		// enables all but address.
		mBT_Transfer.setEnabled(false);
		mBT_Address.setEnabled(false);
		mBT_Dial.setEnabled(false);
		
		mBT_Transfer.setOnClickListener(this);
		mBT_Address.setOnClickListener(this);
		mBT_Dial.setOnClickListener(this);
		mBT_DialHide.setOnClickListener(this);
		mBT_TransferCall.setOnClickListener(this);
		mBT_TransferCallCancel.setOnClickListener(this);

        // The chronometer stays hidden until the call connects or ends.
        mCallTimer.setVisibility(View.INVISIBLE);

        IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.END_CALL");
        intentfilter.addAction("com.sydedex.smartie.im.action.ACCEPT_CALL");
        intentfilter.addAction("com.sydedex.smartie.im.action.MISS_CALL");
        intentfilter.addAction("com.sydedex.smartie.im.action.IN_CID_MESSAGE");
        intentfilter.addAction("com.sydedex.smartie.im.action.PLAY_RINGBACK_TONE");
        intentfilter.addAction("com.sydedex.smartie.im.action.IN_FMCREQ_MESSAGE");
        // Only senders holding the CALL_CONTROL permission can deliver these actions. The receiver
        // is unregistered in onDestroy.
        registerReceiver(mReceiver, intentfilter, "com.sydedex.smartie.im.permission.CALL_CONTROL", null);

        // For incoming calls the menu buttons are hidden and the answer button is shown.
        // SetAnimation must run here, before the auto-answer check below, because OnClickBtnCall
        // starts mAnim.
        if (mIncoming) {
            mBT_Transfer.setVisibility(View.GONE);
            mBT_Address.setVisibility(View.GONE);
            mBT_Dial.setVisibility(View.GONE);
            mIV_Profile.setBackgroundResource(R.drawable.picture_incoming);
            mBtnCall.setVisibility(View.VISIBLE);
            SetAnimation();
        } else {
        	mIV_Profile.setBackgroundResource(R.drawable.picture_outgoing);
        	// The shared wait flag is raised for outgoing calls; OnClickBtnDrop lowers it.
        	VoipModule.mbCallWait = true;
        }

		mBT_Dialpad00 = (ImageButton) findViewById(R.id.dialPad00);
		mBT_Dialpad01 = (ImageButton) findViewById(R.id.dialPad01);
		mBT_Dialpad02 = (ImageButton) findViewById(R.id.dialPad02);
		mBT_Dialpad03 = (ImageButton) findViewById(R.id.dialPad03);
		mBT_Dialpad04 = (ImageButton) findViewById(R.id.dialPad04);
		mBT_Dialpad05 = (ImageButton) findViewById(R.id.dialPad05);
		mBT_Dialpad06 = (ImageButton) findViewById(R.id.dialPad06);
		mBT_Dialpad07 = (ImageButton) findViewById(R.id.dialPad07);
		mBT_Dialpad08 = (ImageButton) findViewById(R.id.dialPad08);
		mBT_Dialpad09 = (ImageButton) findViewById(R.id.dialPad09);
		mBT_Dialpadstar = (ImageButton) findViewById(R.id.dialPadStar);
		mBT_Dialpadsharp = (ImageButton) findViewById(R.id.dialPadPound);
		
		mBT_Dialpad00.setOnClickListener(this);
		mBT_Dialpad01.setOnClickListener(this);
		mBT_Dialpad02.setOnClickListener(this);
		mBT_Dialpad03.setOnClickListener(this);
		mBT_Dialpad04.setOnClickListener(this);
		mBT_Dialpad05.setOnClickListener(this);
		mBT_Dialpad06.setOnClickListener(this);
		mBT_Dialpad07.setOnClickListener(this);
		mBT_Dialpad08.setOnClickListener(this);
		mBT_Dialpad09.setOnClickListener(this);
		mBT_Dialpadstar.setOnClickListener(this);
		mBT_Dialpadsharp.setOnClickListener(this);
		
        if (!mIncoming) {
            // The dialed number is kept whole in mTargetNumber for MakeCall. The logged and
            // displayed copy drops the FMC access code when the number is long enough. For
            // example, with a hypothetical code "0", "0101234" would be shown as "101234".
            mTargetNumber = extras.getString("number");
            
        	mCallLogNumber = mTargetNumber;
        	if (mCallLogNumber.length() > VoipModule.mAccessCount) {
            	if (mCallLogNumber.startsWith(VoipModule.mAccessCodeFMC)) {
            		mCallLogNumber = mCallLogNumber.substring(VoipModule.mAccessCodeFMC.length(), mCallLogNumber.length());
                    mCallerName.setText(mCallLogNumber);
            	} else {
                    mCallerName.setText(mCallLogNumber);
            	}
        	} else {
                mCallerName.setText(mCallLogNumber);
        	}
        	
        	// Requests caller data for the number and sends a push request marked "Y". The end
        	// path sends "N" and CallByTimer sends "Z" for the same flow.
        	UCService.SendGetPremiumCid(mCallLogNumber);
        	UCService.SendPushReq(mStorage.getFMCNumber(), mCallLogNumber, "Y");

    		if (mSearchTimer == null)
    			mSearchTimer = new Timer();
    		// The first check runs after 5 s and then every 5 s until a result, a timeout or
    		// onDestroy cancels the timer.
    		mSearchTimer.schedule(new SearchTimeTask(), 5000, 5000);
        	
        } else {
            // Incoming calls take the caller number from the Linphone current call. If there is
            // none, the screen goes straight to the end layout.
            SetCallName();

        	UCService.SendGetPremiumCid(mCallLogNumber);
        }

		// getDefaultSensor returns null on devices without a proximity sensor; onStart checks for
		// that before registering.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mLockImageView = (ImageView) findViewById(R.id.lockscreen);
		
        // With auto answer enabled, an incoming call is answered during onCreate, before any
        // ringing starts.
        if (mIncoming && mStorage.getAutoAnswer()) OnClickBtnCall();
        
        // Starts ringing or vibration for incoming calls only. It does nothing for outgoing calls,
        // or once the shared connected flag is set.
        playSoundRingback2();
	}

	/**
	 * Builds the pull-down animation used when the answer button is pressed. When it ends, the
	 * answer button is removed and the in-call menu buttons are shown in its place.
	 */
	void SetAnimation() {
        mAnim = AnimationUtils.loadAnimation(this, R.anim.pull_down_out);
        mAnim.setAnimationListener(new Animation.AnimationListener() {
        	// Animation callbacks normally arrive on the UI thread already. runOnUiThread then
        	// runs the view changes immediately rather than posting them.
        	public void onAnimationEnd(Animation animation) {
        		runOnUiThread(new Runnable() {
        			public void run() {
        				mBtnCall.setVisibility(View.GONE);
        				mBT_Transfer.setVisibility(View.VISIBLE);
        				mBT_Address.setVisibility(View.VISIBLE);
        				mBT_Dial.setVisibility(View.VISIBLE);
        			}
        		});
        	}
        	public void onAnimationRepeat(Animation animation) {
        	}
        	public void onAnimationStart(Animation animation) {
        	}
        });
	}

	/**
	 * Shared end path for every way a call stops. It silences all tones and vibration, stops the
	 * timer, logs the call, strips the layout to picture, name and timer, plays a busy or end
	 * tone, and schedules finish after 2000 ms. The mbEndCall guard makes repeated calls no-ops.
	 */
	void onEndLayoutChange(boolean _busy) {
		if (mbEndCall) return;
		mbEndCall = true;
		
		if (mRingtone != null) {
			mRingtone.stop();
		}
		
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		
    	// An outgoing call that was still waiting, or that never got a result, is reported with an
    	// "N" push request.
    	if (!mIncoming && (mbRecvCallWait || !mbRecvCallType)) {
    		UCService.SendPushReq(mStorage.getFMCNumber(), mTargetNumber, "N");
    	}
    	
    	stopWaitRingBackTone();
    	stopSoundRingback();

		mCallTimer.stop();

		// Must run before the chronometer base changes, because the duration comes from
		// getCallingTime.
		saveCallLog();
		mTB_Speaker.setChecked(false);
		turnOnSpeaker(this, false);
		mBackGround.setBackgroundResource(R.drawable.bg_call_end);
    	mLL_Menu01.setVisibility(View.INVISIBLE);
    	mLL_Menu02.setVisibility(View.INVISIBLE);
    	mBtnDrop.setVisibility(View.INVISIBLE);
        mBtnCall.setVisibility(View.INVISIBLE);
    	mDialerInput.setVisibility(View.INVISIBLE);
    	mCallDialPad.setVisibility(View.INVISIBLE);
        mBT_NumberDelete.setVisibility(View.GONE);

        mCallTimer.setVisibility(View.VISIBLE);
        
        if (mbViewWebProfile) {
        	mWV_Profile.setVisibility(View.VISIBLE);
        } else {
        	mIV_Profile.setVisibility(View.VISIBLE);
        }
        
        mCallerName.setVisibility(View.VISIBLE);
        
    	// The busy path plays the bundled busy clip once. Otherwise the tone generator plays the
    	// reorder tone, which the END_CALL handler stops.
    	if (_busy) {
    		playCallBusyTone();
    	} else {
        	playSoundCallEnd();
    	}
    	
    	// The 2 s delay lets the end tone play and the end screen stay visible before the END_CALL
    	// message finishes the activity.
    	mHandler.sendEmptyMessageDelayed(END_CALL, 2000);
    	
    	mCallerName.setText(getResources().getString(R.string.Endcall));
	}
	
	/**
	 * Caches the Linphone current call in mCurrentCall, which drop, hold and transfer all use. The
	 * number comes from the remote address's display name, or its user name when the display name
	 * is null, with the FMC access code removed as in onCreate.
	 */
	void SetCallName() {
        LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
        if (currentCall != null) {
        	mCurrentCall = currentCall;
        	
    		LinphoneAddress address = currentCall.getRemoteAddress();
    		mCallLogNumber = address.getDisplayName();
    		if (mCallLogNumber == null)
    			mCallLogNumber = address.getUserName();
    		
    		if (mCallLogNumber.length() > VoipModule.mAccessCount) {
            	if (mCallLogNumber.startsWith(VoipModule.mAccessCodeFMC)) {
            		mCallLogNumber = mCallLogNumber.substring(VoipModule.mAccessCodeFMC.length(), mCallLogNumber.length());
                    mCallerName.setText(mCallLogNumber);
            	} else {
                    mCallerName.setText(mCallLogNumber);
            	}
        	} else {
                mCallerName.setText(mCallLogNumber);
        	}
        	
        } else {
        	// No current call means the call is already gone, so the screen moves directly to the
        	// normal end layout.
        	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
        	onEndLayoutChange(false);
        }
        
	}

	/**
	 * Routes every button on the screen. Each dial pad key appends its character to the visible
	 * input and sends the same character as DTMF, so the input field mirrors what was sent.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.numberDeleteButton:
				OnClickNumberDelete();
				break;
			case R.id.callDisable:
				OnClickBtnDrop();
				break;
			case R.id.callEnable:
				OnClickBtnCall();
				break;
			case R.id.speakerPhone:
				OnClickSpeakerPhone();
				break;
			case R.id.soundDisable:
				OnClickMute();
				break;
			case R.id.callHold:
				OnClickHold();
				break;
			case R.id.transferCall:
				OnClickTransferCall();
				break;
			case R.id.dialPad:
				OnClickDialpad();
				break;
				// Inputting from the keyboard in dtmf.
			case R.id.dialPad01: {
				mDialerInput.append("1");
				VoipModule.SendDTMF('1');
				break;
			}
			case R.id.dialPad02: {
				mDialerInput.append("2");
				VoipModule.SendDTMF('2');
				break;
			}
			case R.id.dialPad03: {
				mDialerInput.append("3");
				VoipModule.SendDTMF('3');
				break;
			}
			case R.id.dialPad04: {
				mDialerInput.append("4");
				VoipModule.SendDTMF('4');
				break;
			}
			case R.id.dialPad05: {
				mDialerInput.append("5");
				VoipModule.SendDTMF('5');
				break;
			}
			case R.id.dialPad06: {
				mDialerInput.append("6");
				VoipModule.SendDTMF('6');
				break;
			}
			case R.id.dialPad07: {
				mDialerInput.append("7");
				VoipModule.SendDTMF('7');
				break;
			}
			case R.id.dialPad08: {
				mDialerInput.append("8");
				VoipModule.SendDTMF('8');
				break;
			}
			case R.id.dialPad09: {
				mDialerInput.append("9");
				VoipModule.SendDTMF('9');
				break;
			}
			case R.id.dialPadStar: {
				mDialerInput.append("*");
				VoipModule.SendDTMF('*');
				break;
			}
			case R.id.dialPad00: {
				mDialerInput.append("0");
				VoipModule.SendDTMF('0');
				break;
			}
			case R.id.dialPadPound: {
				mDialerInput.append("#");
				VoipModule.SendDTMF('#');
				break;
			}
			case R.id.dialHide:
				OnClickDialHide();
				break;
			case R.id.dialTransferCancel:
				OnClickDialTransferCancel();
				break;
			case R.id.dialTransfer:
				OnClickDialTransfer();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the last typed character; an empty input is left as is. Digits already sent as DTMF
	 * are not recalled.
	 */
	void OnClickNumberDelete() {
		String _number = mDialerInput.getText().toString();
		if (!_number.equals("")) {
			mDialerInput.setText(_number.substring(0, _number.length() - 1));
		}
	}
	
	/**
	 * Transfers the current call to the typed number and restores the in-call layout. With empty
	 * input nothing happens and the dial pad stays open.
	 */
	void OnClickDialTransfer() {
		String _number = mDialerInput.getText().toString();
		if (_number.length() > 0) {
			VoipModule.TransferCall(mCurrentCall, _number);
			
            mBT_NumberDelete.setVisibility(View.GONE);
			mDialerInput.setVisibility(View.GONE);
	    	mCallDialPad.setVisibility(View.INVISIBLE);
	        mCallTimer.setVisibility(View.VISIBLE);
	        mLL_Menu01.setVisibility(View.VISIBLE);
	        if (mbViewWebProfile) {
	        	mWV_Profile.setVisibility(View.VISIBLE);
	        } else {
	        	mIV_Profile.setVisibility(View.VISIBLE);
	        }
	        mCallerName.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Leaving transfer mode always resumes the call with HoldOff, whatever the hold toggle shows.
	 */
	void OnClickDialTransferCancel() {
		VoipModule.HoldOff(mCurrentCall);
		
        mBT_NumberDelete.setVisibility(View.GONE);
		mDialerInput.setVisibility(View.GONE);
    	mCallDialPad.setVisibility(View.INVISIBLE);
        mCallTimer.setVisibility(View.VISIBLE);
        mLL_Menu01.setVisibility(View.VISIBLE);
        if (mbViewWebProfile) {
        	mWV_Profile.setVisibility(View.VISIBLE);
        } else {
        	mIV_Profile.setVisibility(View.VISIBLE);
        }
        mCallerName.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the DTMF pad and restores the timer, menu, picture and name; the call is not touched.
	 */
	void OnClickDialHide() {
		mDialerInput.setVisibility(View.GONE);
    	mCallDialPad.setVisibility(View.INVISIBLE);
        mCallTimer.setVisibility(View.VISIBLE);
        mLL_Menu01.setVisibility(View.VISIBLE);
        if (mbViewWebProfile) {
        	mWV_Profile.setVisibility(View.VISIBLE);
        } else {
        	mIV_Profile.setVisibility(View.VISIBLE);
        }
        mCallerName.setVisibility(View.VISIBLE);
	}

	void OnClickDialpad() {
		onDTMFLayoutChange();
	}

	void OnClickTransferCall() {
		onTransferCallLayoutChange();
	}

	/**
	 * Reuses the DTMF pad as a number entry for transfer. It shows the delete, transfer and cancel
	 * buttons instead of hide, and puts the call on hold unless the hold toggle is already
	 * checked.
	 */
	void onTransferCallLayoutChange() {
        mBT_NumberDelete.setVisibility(View.VISIBLE);
		mDialerInput.setVisibility(View.VISIBLE);
		mDialerInput.setText("");
    	mCallDialPad.setVisibility(View.VISIBLE);
        mCallTimer.setVisibility(View.GONE);
        mLL_Menu01.setVisibility(View.GONE);
        if (mbViewWebProfile) {
        	mWV_Profile.setVisibility(View.GONE);
        } else {
        	mIV_Profile.setVisibility(View.GONE);
        }
        mCallerName.setVisibility(View.GONE);

        mBT_DialHide.setVisibility(View.GONE);
        mBT_TransferCall.setVisibility(View.VISIBLE);
        mBT_TransferCallCancel.setVisibility(View.VISIBLE);
        
        if (!mTB_Hold.isChecked())		
        	VoipModule.HoldOn(mCurrentCall);
        
	}

	/**
	 * Opens the dial pad for DTMF with a cleared input and only the hide button; number delete is
	 * not shown in this mode.
	 */
	void onDTMFLayoutChange() {
		mDialerInput.setVisibility(View.VISIBLE);
		mDialerInput.setText("");
    	mCallDialPad.setVisibility(View.VISIBLE);
        mCallTimer.setVisibility(View.GONE);
        mLL_Menu01.setVisibility(View.GONE);
        if (mbViewWebProfile) {
        	mWV_Profile.setVisibility(View.GONE);
        } else {
        	mIV_Profile.setVisibility(View.GONE);
        }
        mCallerName.setVisibility(View.GONE);
        
        mBT_DialHide.setVisibility(View.VISIBLE);
        mBT_TransferCall.setVisibility(View.GONE);
        mBT_TransferCallCancel.setVisibility(View.GONE);
        
	}

	/**
	 * Mute state is tracked in mbMute rather than read back from the engine. The toggle's checked
	 * state is forced to match after each press.
	 */
	void OnClickMute() {
		if (mbMute) {
			mbMute = false;
			mTB_Mute.setChecked(false);
	    	muteCall(this, false);
		} else {
			mbMute = true;
			mTB_Mute.setChecked(true);
			muteCall(this, true);
		}
	}
	
	/**
	 * By the time onClick runs, the toggle has already flipped, so its new checked state says
	 * whether to hold or resume.
	 */
	void OnClickHold() {
		if (mTB_Hold.isChecked()) {
			VoipModule.HoldOn(mCurrentCall);
		} else {
			VoipModule.HoldOff(mCurrentCall);
		}
	}

	/**
	 * Speaker state is read from AudioManager each time, so the toggle follows the real route even
	 * if something else changed it.
	 */
	void OnClickSpeakerPhone() {
		if (isSpeakerOn(this)) {
	    	mTB_Speaker.setChecked(false);
	    	turnOnSpeaker(this, false);
		} else {
			mTB_Speaker.setChecked(true);
			turnOnSpeaker(this, true);
		}
	}
	
	/**
	 * Called by the answer button and by auto answer. It calls MakeCall with no video and an empty
	 * number, runs the pull-down animation, and enters the connected state immediately without
	 * waiting for a Connected callback.
	 */
	void OnClickBtnCall() {
        VoipModule.MakeCall(false, "");
        mBtnCall.startAnimation(mAnim);
        SetConnectedCall();
	}

	/**
	 * With no cached call, the screen ends locally. Otherwise DropCall is tried and the screen
	 * ends locally only if it returns false; on success the end arrives later as an Error or
	 * CallEnd state through mHandler.
	 */
	void OnClickBtnDrop() {
		mbDropCall = true;		
		VoipModule.mbCallWait = false;
		
		if (mCurrentCall == null) {
        	mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
        	onEndLayoutChange(false);
        } else {
	        boolean _bresult = VoipModule.DropCall();
	        if (!_bresult) onEndLayoutChange(false);
        }
		
        stopWaitRingBackTone();
        stopSoundRingback();
        mCallTimer.stop();

	}

	/**
	 * Places the outgoing SIP call once. The null check on mSearchTimer makes later calls no-ops,
	 * and the call type is reset to none before dialing. In the wait case it first blocks the
	 * calling thread for 1000 ms. Exceptions are swallowed, and if one happens the timer may be
	 * left running.
	 */
	public synchronized void OnRecvMakeCall() {
		if (mSearchTimer != null) {
			try {
				if (mbRecvCallWait) Thread.sleep(1000);
				mSearchTimer.cancel();
				mSearchTimer = null;
				VoipModule.mCallType = VoipModule.CALL_TYPE_NONE;
				VoipModule.MakeCall(mVideoCall, mTargetNumber);
				Log.v("CFX_MAKECALL", ">>>>> CFXMAKECALL <<<<<");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Redials using the second number from the CID broadcast. It does not check or cancel
	 * mSearchTimer; the timer task has already cancelled itself before posting CALL_BY_TIMER.
	 */
	public void OnRecvMakeCall2() {
		VoipModule.mCallType = VoipModule.CALL_TYPE_NONE;
		mTargetNumber = mSecondNumber;
		VoipModule.MakeCall(mVideoCall, mTargetNumber);
	}
	
	/**
	 * Builds a tiny HTML page whose only content is the image at full width, for the profile
	 * WebView.
	 */
	public String creHtmlBody_image(String _imageURL)
	{
		// escape the URL so it cannot break out of the src attribute
		String _src = _imageURL == null ? null : _imageURL.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		StringBuffer sb = new StringBuffer("<HTML>");
		sb.append("<HEAD></HEAD>");
		sb.append("<BODY>");
		sb.append("<img width=\"100%\" src=\"" + _src + "\"/>");
		sb.append("</BODY></HTML>");

		return sb.toString();
	}

	/**
	 * Moves the UI into talking state. It stops ringback and wait tones, records the wall-clock
	 * start for the log, enables the call controls and restarts the chronometer from now. It can
	 * run more than once: on answer, on ACCEPT_CALL and on a Connected state.
	 */
	void SetConnectedCall() {
        stopWaitRingBackTone();
        stopSoundRingback();
        
        // The chronometer base uses elapsedRealtime, so the displayed time and getCallingTime are
        // not affected by wall-clock changes.
        long callTime = SystemClock.elapsedRealtime();
        
    	mCallStartTime = System.currentTimeMillis();
    	
        mTB_Mute.setEnabled(true);
        mTB_Hold.setEnabled(true);
        mBT_Dial.setEnabled(true);
        mBT_Transfer.setEnabled(true);
        mCallTimer.setFormat(getString(R.string.caller_manage_header));
        mCallTimer.setBase(callTime);
        mCallTimer.setVisibility(View.VISIBLE);
        mCallTimer.start();
        mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
	}

	/**
	 * Cancels the search timer, detaches from Linphone, stops all sounds and releases every lazily
	 * created player and tone generator, then unregisters the broadcast receiver.
	 */
	@Override
	protected void onDestroy() {
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
		}
		LinphoneManager.removeListener(this);
		
		if (mRingtone != null) {
			mRingtone.stop();
		}
		
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		
    	stopSoundBusy();
        stopWaitRingBackTone();
        stopSoundRingback();
        
        if (mRingToneMP != null) {
        	mRingToneMP.release();
        	mRingToneMP = null;
        }
        
        if (mCallBusyMP != null) {
        	mCallBusyMP.release();
        	mCallBusyMP = null;
        }
        
        if (mRingToneGenerator != null) {
        	mRingToneGenerator.release();
        	mRingToneGenerator = null;
        }
        
        if (mCallEndToneGenerator != null) {
        	mCallEndToneGenerator.release();
        	mCallEndToneGenerator = null;
        }
        
		super.onDestroy();
        unregisterReceiver(mReceiver);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Creates the tone generator lazily. If creation throws, the generator stays null and the end
	 * tone is skipped silently.
	 */
	public void playSoundCallEnd() {
		if (mCallEndToneGenerator == null) {
			try {
				mCallEndToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
			} catch (RuntimeException e) {
				mCallEndToneGenerator = null;
			}
		}
	    if (mCallEndToneGenerator != null) {
	    	mCallEndToneGenerator.startTone(ToneGenerator.TONE_CDMA_REORDER);
	    }
	}
	
	/**
	 * Stops the end tone started by playSoundCallEnd, which shares this generator.
	 */
	public void stopSoundBusy() {
	    if (mCallEndToneGenerator != null) {
	    	mCallEndToneGenerator.stopTone();
	    }
	}
	
	/**
	 * Ringing started from onCreate. It differs from playSoundRingback only in that outgoing calls
	 * get no tone here.
	 */
	public void playSoundRingback2() {
		
		if (VoipModule.mbConnected) {
            stopWaitRingBackTone();
            stopSoundRingback();
    		return;
		}
		
		// Follows the ringer mode: normal plays the default ringtone, vibrate uses the repeating
		// pattern, and silent does nothing.
		if (VoipModule.mCallType != VoipModule.CALL_TYPE_OUT) {
			AudioManager _am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			if (_am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				if (mRingtone == null) {
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		            mRingtone = RingtoneManager.getRingtone(this, notification);
				}
				mRingtone.play();
			} else if (_am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				if (mVibrator == null) {
					mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				}
				mVibrator.vibrate(mVibratorPatten, 1);
			}
		}

	}
	
	/**
	 * Loops the bundled ringback clip on the voice stream while an outgoing call waits. It is
	 * refused once the end path has run, so a late "2" result cannot restart it.
	 */
	public void playWaitRingBackTone() {

		if (mbEndCall) return;
		
		if (mRingToneMP == null) {
			try {
				mRingToneMP = new MediaPlayer();
				mRingToneMP.setDataSource(this, Uri.parse("android.resource://com.sydedex.smartie.im/" + R.raw.tyn_ringback));
				mRingToneMP.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mRingToneMP.setLooping(true);
				mRingToneMP.prepare();
			} catch (Exception e) {
				mRingToneMP = null;
			}
		}
		if (mRingToneMP != null) {
	    	// The player is reused between plays, so it is rewound before each start.
	    	mRingToneMP.seekTo(0);
	    	mRingToneMP.start();
		}
		
	}
	
	/**
	 * Plays the bundled busy clip once on the voice call stream. It is built lazily, and a failed
	 * setup leaves no player and no sound.
	 */
	public void playCallBusyTone() {
		if (mCallBusyMP == null) {
			try {
				mCallBusyMP = new MediaPlayer();
				mCallBusyMP.setDataSource(this, Uri.parse("android.resource://com.sydedex.smartie.im/" + R.raw.busy));
				mCallBusyMP.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mCallBusyMP.setLooping(false);
				mCallBusyMP.prepare();
			} catch (Exception e) {
				mCallBusyMP = null;
			}
		}
		if (mCallBusyMP != null) {
	    	mCallBusyMP.seekTo(0);
	    	mCallBusyMP.start();
		}
	}
	
	/**
	 * Both stop methods leave their player in place for reuse; release happens only in onDestroy.
	 */
	public void stopWaitRingBackTone() {
		if (mRingToneMP != null) {
			mRingToneMP.stop();
		}
	}
	
	public void stopCallBusyTone() {
		if (mCallBusyMP != null) {
			mCallBusyMP.stop();
		}
	}
	
	/**
	 * Called for ringback during setup. If the shared connected flag is set it only stops tones.
	 * Outgoing calls get a generated ringback tone; other call types ring or vibrate by ringer
	 * mode, like playSoundRingback2.
	 */
	public void playSoundRingback() {
		
		if (VoipModule.mbConnected) {
            stopWaitRingBackTone();
            stopSoundRingback();
    		return;
		}
		
		if (VoipModule.mCallType == VoipModule.CALL_TYPE_OUT) {
			if (mRingToneGenerator == null) {
				try {
					mRingToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
				} catch (RuntimeException e) {
					mRingToneGenerator = null;
				}
			}
			if (mRingToneGenerator != null) {
		    	mRingToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
			}
		} else {
			AudioManager _am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			if (_am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				if (mRingtone == null) {
		            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		            mRingtone = RingtoneManager.getRingtone(this, notification);
				}
				mRingtone.play();
			} else if (_am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				if (mVibrator == null) {
					mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				}
				mVibrator.vibrate(mVibratorPatten, 1);
			}
		}

	}
	
	/**
	 * Stops every ringing source at once, the generated ringback, the ringtone and the vibrator,
	 * because which one is active depends on call type and ringer mode.
	 */
	public void stopSoundRingback() {
	    if (mRingToneGenerator != null) {
	    	mRingToneGenerator.stopTone();
	    }
	    
		if (mRingtone != null) {
			mRingtone.stop();
		}
		
		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * Runs on the Timer thread every 5 s and only posts messages to mHandler. mSendCount counts
	 * the runs that did not fire.
	 */
	class SearchTimeTask extends TimerTask   {
		int mSendCount = 0;
		public void run() {
			Timer _timer = mSearchTimer;	// OnRecvMakeCall may set the field to null meanwhile
			if (_timer != null) {
				if (mStorage.getAutoRecall()) {
					// The auto recall delay is compared with elapsed seconds. With a delay of 20,
					// runs at 5, 10 and 15 s only count up, and the run at 20 s fires. With a
					// delay of 5 or less, the first run fires.
					if ((mSendCount + 1) * 5 >= mStorage.getAutoRecallDelay()) {
						if (mSecondNumber.length() > 0) {
							mHandler.sendMessage(Message.obtain(mHandler, CALL_BY_TIMER));
						} else {
							mHandler.sendMessage(Message.obtain(mHandler, END_BY_TIMER));
						}
						_timer.cancel();
					} else {
						mSendCount++;
					}
				} else {
					// Without auto recall the wait ends on the 26th run: counts 0 to 24 only
					// increment, and the run at 130 s sees 25 and posts END_BY_TIMER.
					if (mSendCount > 24) {
						mHandler.sendMessage(Message.obtain(mHandler, END_BY_TIMER));
						_timer.cancel();
					} else {
						mSendCount++;
					}
				}
			}
		}
	}
	
	/**
	 * Timer-driven redial: it reports "Z", swaps the wait tone for ringback and dials the second
	 * number.
	 */
	void CallByTimer() {
    	mbRecvCallWait = false;
		UCService.SendPushReq(mStorage.getFMCNumber(), mCallLogNumber, "Z");
        stopWaitRingBackTone();
        playSoundRingback();
        OnRecvMakeCall2();
	}
	/**
	 * An OutgoingInit state means Linphone now has a current call, so the name and mCurrentCall
	 * can be read from it.
	 */
	void OutGoingInit() {
        // setup the name
		SetCallName();	
	}
	
	/**
	 * The busy end and the normal end differ only in the tone that onEndLayoutChange plays.
	 */
	void EndSIPCallByBusy() {
		mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
		onEndLayoutChange(true);
	}
	
	void EndSIPCall() {
		mIV_Profile.setBackgroundResource(R.drawable.call_img_unknown);
		onEndLayoutChange(false);
	}
	
	/**
	 * Created during activity construction on the main thread, so every message runs there. This
	 * lets the Timer thread and the Linphone callbacks change views safely.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CALL_BY_TIMER:
				CallByTimer();
				break;
			case OUTGOING_INIT:
				OutGoingInit();
				break;
			case END_SIP_CALL_BY_BUSY:
				mbRecvCallWait = false;
				EndSIPCallByBusy();
				break;
			case END_SIP_CALL:
				mbRecvCallWait = false;
				EndSIPCall();
				break;
			case START_SIP_CALL:
				mbRecvCallWait = false;
				SetConnectedCall();
				break;
			case OUTGOING_EARLY_MEDIA:
				stopWaitRingBackTone();
				stopSoundRingback();
				break;
			case END_BY_TIMER:
				EndSIPCall();
				break;
			// Fires 2 s after the end layout. It clears the shared call type, stops the end tone
			// and closes the screen.
			case END_CALL:
				VoipModule.mCallType = VoipModule.CALL_TYPE_NONE;
				stopSoundBusy();
				finish();
				break;
			}
		}
	};
	
    void turnOnSpeaker(Context context, boolean flag)
    {
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	audioManager.setSpeakerphoneOn(flag);
    }
    
    boolean isSpeakerOn(Context context)
    {
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.isSpeakerphoneOn();
    }
    
    boolean isPhoneMute(Context context) {
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.isMicrophoneMute();
    }
    
    /**
     * The context argument is not used; muting goes through the Linphone core microphone rather
     * than AudioManager.
     */
    void muteCall(Context context, boolean flag) {
    	LinphoneManager.getLc().muteMic(flag);
    }

	/**
	 * Writes one system call-log entry from this screen's state, with the number, name, type,
	 * start time and duration in seconds.
	 */
	void saveCallLog() {
		// Milliseconds since the chronometer base, cut to whole seconds; for example 65432 ms
		// gives 65.
		int callDurationTime = (int) getCallingTime() / 1000;
		
		int callLogType;
		
		// Incoming calls are missed only when the MISS broadcast came and the user did not press
		// drop. All outgoing calls are logged as outgoing.
		if (mIncoming) {
			if (mbMissCall) {
				if (mbDropCall) callLogType = android.provider.CallLog.Calls.INCOMING_TYPE;
				else callLogType = android.provider.CallLog.Calls.MISSED_TYPE;
			} else callLogType = android.provider.CallLog.Calls.INCOMING_TYPE;
		} else {
			callLogType = android.provider.CallLog.Calls.OUTGOING_TYPE;
		}

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, mCallLogNumber);
		values.put(CallLog.Calls.TYPE, callLogType);
		values.put(CallLog.Calls.CACHED_NAME, mCallLogName);
		
		// A call that never connected is logged at the current time with duration 0, whatever the
		// chronometer shows.
		if (mCallStartTime == null) {
			values.put(CallLog.Calls.DATE, System.currentTimeMillis());
			values.put(CallLog.Calls.DURATION, 0);
		} else {
			values.put(CallLog.Calls.DATE, mCallStartTime);
			values.put(CallLog.Calls.DURATION, callDurationTime);
		}

		getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);	
	}

	/**
	 * Valid as a call length only after SetConnectedCall has set the chronometer base.
	 */
	public long getCallingTime() {
		return SystemClock.elapsedRealtime() - mCallTimer.getBase();
	}

	/**
	 * May run off the main thread, so each relevant state is only turned into a message for
	 * mHandler. The StreamsRunning video handoff is the exception.
	 */
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

	  	if (lc != null) {
			if (state == LinphoneCall.State.OutgoingInit) {
				mHandler.sendMessage(Message.obtain(mHandler, OUTGOING_INIT));
			}

			if (state == LinphoneCall.State.Connected) {
				mHandler.sendMessage(Message.obtain(mHandler, START_SIP_CALL));
			}

			if (state == LinphoneCall.State.OutgoingEarlyMedia) {
				mHandler.sendMessage(Message.obtain(mHandler, OUTGOING_EARLY_MEDIA));
			}

			
			// Video is considered only on video-capable builds and outside conferences. Incoming
			// calls check it on every StreamsRunning, and outgoing calls only when started as
			// video calls. The video screen opens when camera and video are both on and is closed
			// otherwise.
			if (state == LinphoneCall.State.StreamsRunning && Version.isVideoCapable()) {
				if (!call.isInConference()) {
					if (mIncoming) {
						if (call.cameraEnabled() && call.getCurrentParamsCopy().getVideoEnabled()) {
							startVideoActivity(call, 1000);
						} else {
							finishActivity(video_activity);
						}
					} else {
						if (mVideoCall) {
							if (call.cameraEnabled() && call.getCurrentParamsCopy().getVideoEnabled()) {
								startVideoActivity(call, 1000);
							} else {
								finishActivity(video_activity);
							}
						}
					}
				}
			}
			// Error and CallEnd share one path; the message text "User is busy." selects the busy
			// tone.
			if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) {
				if (message.equals("User is busy.")) {
					mHandler.sendMessage(Message.obtain(mHandler, END_SIP_CALL_BY_BUSY));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, END_SIP_CALL));
				}
			}
		}
	}
	
	/**
	 * Opens VideoCallActivity after the given delay. The launched flag is checked both before
	 * scheduling and again when the runnable fires, because another path may have opened it during
	 * the delay.
	 */
	public void startVideoActivity(final LinphoneCall call, int delay) {
		if (!VideoCallActivity.launched) {
			if (call != null) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (!VideoCallActivity.launched) {
							startOrientationSensor();
							
							LinphoneManager.getInstance().enableCamera(call, true);
							
							startActivityForResult(new Intent().setClass(lo_incall.this, VideoCallActivity.class), video_activity);
							VideoCallActivity.launched = true;
							// After launch the device rotation is set to 90. The call is updated
							// only if the current call still has camera and video enabled.
							LinphoneManager.getLc().setDeviceRotation(90);
							LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
							if (currentCall != null
									&& currentCall.cameraEnabled()
									&& currentCall.getCurrentParamsCopy()
											.getVideoEnabled()) {
								LinphoneManager.getLc().updateCall(currentCall, null);
							}
						}
					}
				}, delay);
			}
		}
	}
	
	/**
	 * Sorts raw orientation readings into four buckets and keeps the result in
	 * mAlwaysChangingPhoneAngle; it does nothing else with the angle.
	 */
	private class LocalOrientationEventListener extends OrientationEventListener {
	    public LocalOrientationEventListener(Context context) {
	        super(context);
	    }

	    @Override
	    public void onOrientationChanged(final int o) {
	        if (o == OrientationEventListener.ORIENTATION_UNKNOWN) {
	            return;
	        }

	        // 315 to 45 maps to 0, 45 to 135 to 90, 135 to 225 to 180, and the rest to 270.
	        // Examples: 200 gives 180, and exactly 315 gives 270 because the test is strictly
	        // greater.
	        int degrees = 270;
	        if (o < 45 || o > 315)
	            degrees = 0;
	        else if (o < 135)
	            degrees = 90;
	        else if (o < 225)
	            degrees = 180;

	        // Repeated readings in the same bucket are ignored, so the field changes only when the
	        // bucket does.
	        if (mAlwaysChangingPhoneAngle == degrees) {
	            return;
	        }
	        mAlwaysChangingPhoneAngle = degrees;
	        
	    }
	}
	
	/**
	 * Creates the listener once and enables it on every video launch; it is never disabled here.
	 */
	private synchronized void startOrientationSensor() {
		if (mOrientationHelper == null) {
			mOrientationHelper = new LocalOrientationEventListener(lo_incall.this);
		}
		mOrientationHelper.enable();
	}
	
	/**
	 * Only runs the connected-state setup, synchronized on the activity like OnRecvMakeCall.
	 */
	public synchronized void startIncallActivity() {
    	SetConnectedCall();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of exactly 0 counts as near; any other distance counts as far.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if (event.values[0] == 0) {
				ProximitySensorNearby(true);
			} else {
				ProximitySensorNearby(false);
			}
		}
	}
	
	/**
	 * While the phone is near the face, the window goes fullscreen and the layout's root child is
	 * hidden, so touches cannot hit buttons. Moving away restores both.
	 */
	private void ProximitySensorNearby(boolean nearby) {
		Window window = getWindow();
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		// Takes the first child of the content frame, which is the root of the lo_incall layout
		// set in onCreate.
		View v = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		
		if (nearby) {
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			v.setVisibility(View.INVISIBLE);
		} else {
			lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			v.setVisibility(View.VISIBLE);
		}
		
		window.setAttributes(lAttrs);
	}

	/**
	 * Sets the window's screen brightness to value and keeps the screen on. By WindowManager
	 * convention 0 to 1 sets a level and a negative value returns to the user default.
	 */
	public void setBright(float value){
        Window mywindow = this.getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = value;
        mywindow.setAttributes(lp);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The proximity listener is active only while the activity is visible, at the fastest
		// rate, and only on devices that have the sensor.
		if (mSensor != null) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// mSensorManager is set in onCreate, so it is present here. Unregistering removes this
		// activity from every sensor it listens to.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}
}
