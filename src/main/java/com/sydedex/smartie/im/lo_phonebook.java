/*
 * Dial pad screen that builds a number from key presses, the call log or a picked contact and
 * places it over the cellular network or through a VoIP call screen. Each key runs
 * UpdateDialString, which rewrites the shown text with PhoneNumberUtils.formatNumber, so the text
 * view itself holds the number and the call paths strip the '-' it may insert. A broadcast
 * receiver keeps VoipModule.mbRegister in step with registration results, and the Wi-Fi button
 * dials only while that flag is true. The contact picker and call log return through
 * onActivityResult, which puts the chosen number into the same text view.
 */
package com.sydedex.smartie.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;

/**
 * Activity for the dial pad; it handles all of its own button clicks in onClick and registers
 * itself as a Linphone call state listener from onCreate to onDestroy.
 */
public class lo_phonebook extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	/**
	 * Size of mBtnDigits; index n holds the button for digit n.
	 */
	private static final int NUM_OF_BUTTONS = 10;
	private static final int INCOMING_CALL_ACTIVITY = 103;
	long mBackKeyCheck = 0;
	Button mBtnFreezone;
	Button mBtn3G;
	Button mBtnWifi;
	String mDialString  = "";
	ImageButton[] mBtnDigits = new ImageButton[ NUM_OF_BUTTONS];
	ImageButton mBtnStar;
	ImageButton mBtnSharp ;
	ImageButton mBtnBackspace; 
	TextView mTvDialPadInput;
	
	/**
	 * Settings source for company name, own FMC number and dialer feature flags; init(this) must
	 * run before values are read from it.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lo_phonebook);
		
		//스마트폰 키패드 부분
		mTvDialPadInput  = (TextView) findViewById(R.id.lo_phonebook_tv_dial);

		InitButton();
		mStorage.init(this);
		
		// Starts the Linphone service only when neither the manager nor the service exists yet, so
		// a running instance is not started twice.
		if (!LinphoneManager.isInstanciated() && !LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		
		// One receiver handles the two registration results and the application start action; it
		// is unregistered in onDestroy.
		IntentFilter intentfilter = new IntentFilter("com.comfinix.smartmc.action.REGISTER_SUCCESS");
		intentfilter.addAction("com.comfinix.smartmc.action.REGISTER_FAILED");
		intentfilter.addAction("com.sydedex.smartie.im.action.START_APPLICATION");
		registerReceiver(mReceiver, intentfilter);
		// Sets the title at once instead of waiting for a START_APPLICATION broadcast.
		BReceiverStartApplication();
		
		// Paired with removeListener in onDestroy so the manager keeps no reference to a destroyed
		// activity.
		LinphoneManager.addListener(this);
	}

	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.comfinix.smartmc.action.REGISTER_SUCCESS"))
			{
				// A successful registration is reported as connected only after
				// UCService.mbRecvFmcInfo is set; otherwise the flag and icon are left as they
				// were.
				if(UCService.mbRecvFmcInfo)
				{
					VoipModule.mbRegister = true;
					VoipModule.drawCallStateIcon(VoipModule.INDICATER_TYPE_CONNECTED, getResources().getString(R.string.voip_connected));
					UCService.SendFmcRegi(mStorage.getFMCNumber(), "ON");
				}			
			}
			else if(intent.getAction().equals("com.comfinix.smartmc.action.REGISTER_FAILED"))
			{
					// A failure clears mbRegister, which makes the Wi-Fi button show a toast
					// instead of calling.
					VoipModule.mbRegister = false;
					VoipModule.drawCallStateIcon(VoipModule.INDICATER_TYPE_DISCONNECTED, getResources().getString(R.string.voip_reg_failed));
					UCService.SendFmcRegi(mStorage.getFMCNumber(), "OFF");
			}
			else if(intent.getAction().equals("com.sydedex.smartie.im.action.START_APPLICATION"))
			{
				BReceiverStartApplication();
			}
		}
	};

	/**
	 * Shows the company name from mStorage in the title; called from onCreate and again for each
	 * START_APPLICATION broadcast.
	 */
	void BReceiverStartApplication() {
		((TextView)findViewById(R.id.lo_phonebook_title)).setText(mStorage.getCompanyName());
	}

	
	/**
	 * Looks up the keypad views, wires them to onClick, and hides the free-zone button when
	 * mStorage does not enable that dialer.
	 */
	void InitButton()
	{
		
		mBtnDigits[0] = (ImageButton) findViewById(R.id.lo_phonebook_bt0);
		mBtnDigits[1] = (ImageButton) findViewById(R.id.lo_phonebook_bt1);
		mBtnDigits[2] = (ImageButton) findViewById(R.id.lo_phonebook_bt2);
		mBtnDigits[3] = (ImageButton) findViewById(R.id.lo_phonebook_bt3);
		mBtnDigits[4] = (ImageButton) findViewById(R.id.lo_phonebook_bt4);
		mBtnDigits[5] = (ImageButton) findViewById(R.id.lo_phonebook_bt5);
		mBtnDigits[6] = (ImageButton) findViewById(R.id.lo_phonebook_bt6);
		mBtnDigits[7] = (ImageButton) findViewById(R.id.lo_phonebook_bt7);
		mBtnDigits[8] = (ImageButton) findViewById(R.id.lo_phonebook_bt8);
		mBtnDigits[9] = (ImageButton) findViewById(R.id.lo_phonebook_bt9);

		for(int x = 0 ; x<NUM_OF_BUTTONS  ; x++) 
			mBtnDigits[x].setOnClickListener(this);

		mBtnStar = (ImageButton) findViewById(R.id.lo_phonebook_bt_star);
		mBtnSharp = (ImageButton) findViewById(R.id.lo_phonebook_bt_sharp);
		mBtnBackspace = (ImageButton) findViewById(R.id.lo_phonebook_bt_back);
		mBtnFreezone = (Button) findViewById(R.id.lo_phonebook_bt_freezone);
		
		if(!mStorage.getUseFmsDialer())
			mBtnFreezone.setVisibility(View.GONE);
		else
			mBtnFreezone.setOnClickListener(this);
		
		mBtn3G = 	(Button) findViewById(R.id.lo_phonebook_bt_3g);
		mBtnWifi =  (Button) findViewById(R.id.lo_phonebook_bt_wifi);
		
		
		mBtnStar.setOnClickListener(this);
		mBtnSharp.setOnClickListener(this);
		mBtnBackspace.setOnClickListener(this);
		
		mBtn3G.setOnClickListener(this);
		mBtnWifi.setOnClickListener(this);
		
		Button btnSearch = (Button) findViewById(R.id.lo_phonebook_search);
		btnSearch.setOnClickListener(this);
		
		Button btnCallLog = (Button) findViewById(R.id.lo_phonebook_calllog);
		btnCallLog.setOnClickListener(this);
		
		// A long press on backspace clears the whole input; returning true stops the normal click
		// from also firing.
		mBtnBackspace.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mTvDialPadInput.setText("");
				return true;
			}
		});
		
	}
	
	/**
	 * Back does not finish this activity: it opens the home screen and reports the key as handled,
	 * so the activity stays alive behind it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean bHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
       	 	Intent i = new Intent();
       	 	i.setAction("android.intent.action.MAIN");
       	 	i.addCategory("android.intent.category.HOME");
       	 	startActivity(i);
       	 	bHandled = true;
        }
        else
        	bHandled = super.onKeyDown(keyCode, event);
        		
        return bHandled;
    }

	/**
	 * Digit, star, sharp and backspace keys all go through UpdateDialString; the call buttons read
	 * the current text and each clears it once it has started a call or shown a toast.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lo_phonebook_calllog:
			// 씨콜로그
			OnClickCallLog();
			break;
		case R.id.lo_phonebook_search:
			// 주소록 가져오기
			OnClickSearch();
			break;
		case R.id.lo_phonebook_bt_back:
			UpdateDialString( (ImageButton) v ,  true);
			break;
		case R.id.lo_phonebook_bt1:
			UpdateDialString( (ImageButton) v , false);
			break;
		case R.id.lo_phonebook_bt2:
			UpdateDialString( (ImageButton) v , false);
			break;
		case R.id.lo_phonebook_bt3:
			UpdateDialString( (ImageButton) v, false);
			break;
		case R.id.lo_phonebook_bt4:
			UpdateDialString( (ImageButton) v, false);
			break;
		case R.id.lo_phonebook_bt5:
			UpdateDialString( (ImageButton) v , false);
			break;
		case R.id.lo_phonebook_bt6:
			UpdateDialString( (ImageButton) v  , false);
			break;
		case R.id.lo_phonebook_bt7:
			UpdateDialString( (ImageButton) v  , false);
			break;
		case R.id.lo_phonebook_bt8:
			UpdateDialString( (ImageButton) v  ,false);
			break;
		case R.id.lo_phonebook_bt9:
			UpdateDialString( (ImageButton) v  ,false);
			break;
		case R.id.lo_phonebook_bt_star:
			UpdateDialString( (ImageButton) v, false ); //will be a * string
			break;
		case R.id.lo_phonebook_bt0:
			UpdateDialString( (ImageButton) v,false );
			break;
		case R.id.lo_phonebook_bt_sharp:
			UpdateDialString( (ImageButton) v, false) ; //will be a # string
			break;
		case R.id.lo_phonebook_bt_freezone:
			
			if(mTvDialPadInput.getText().toString().length() > 0)
			{
				// Dashes inserted by formatNumber are removed before the digits are placed after
				// the fixed prefix, a comma and a trailing '#'.
				String _number = mTvDialPadInput.getText().toString().replace("-", "");
				
				try
				{
					_number = "15440044," + _number +  "#";
					Uri uri = Uri.parse("tel:" + Uri.encode(_number));
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				}
				catch ( Exception e)
				{
					
				}
				
				// The input is cleared even when starting the call threw and the exception was
				// ignored.
				mTvDialPadInput.setText("");
			}
			break;
		case R.id.lo_phonebook_bt_3g:
			if(mTvDialPadInput.getText().toString().length() > 0)
			{
				Intent sendcall = new Intent(Intent.ACTION_CALL);
	            // The cellular call sends the text as shown, dashes included, encoded into a tel:
	            // URI for the system dialer.
	            sendcall.setData(Uri.parse("tel:" + Uri.encode(mTvDialPadInput.getText().toString())));
	            startActivity(sendcall);      
  				mTvDialPadInput.setText("");
			}
			break;
		case R.id.lo_phonebook_bt_wifi:
			
			// VoIP calls need mbRegister, which only the REGISTER_SUCCESS broadcast sets to true.
			if(VoipModule.mbRegister)
			{
				
				if(mTvDialPadInput.getText().toString().length() > 0)
			     {

					// With video enabled a single-choice dialog asks for voice (index 0) or video
					// (index 1); the number is read from the text view when an item is chosen, not
					// when the button was pressed.
					if(mStorage.getUseVideoCall()) //화상통화/음성통화 다이얼로그 보여주기
					{
						final String[] strItems = { getResources().getString(R.string.tong_msg117) , getResources().getString(R.string.tong_msg118) };     
						new  AlertDialog.Builder(this)  
			                 .setTitle(  getResources().getString(R.string.tong_msg116) )   
			                 .setSingleChoiceItems( strItems, -1,   
			                       new DialogInterface.OnClickListener() {   
			                     public void onClick(DialogInterface dialog, int whichButton)   
			                     {   
			                    	 
			                    	 	String _voicenumber = "";
			                    	 
			                         switch(whichButton)   
			                         {   
			                         	case 0: 
			                         		
			                         		_voicenumber = mTvDialPadInput.getText().toString().replace("-", "");
			               				// Numbers longer than VoipModule.mAccessCount get
			               				// mAccessCodeFMC in front; for example with a count of 4,
			               				// "1234" is kept as is while "0101234" gets the code
			               				// added.
			               				if(_voicenumber.length() > VoipModule.mAccessCount)		
			               				{
			               					_voicenumber = VoipModule.mAccessCodeFMC + _voicenumber;
			               				}
			               				
			               				// A number equal to the own FMC number from mStorage is
			               				// refused with a toast instead of opening the call screen.
			               				if(!mStorage.getFMCNumber().equals(_voicenumber ))
			               				{
			               					Intent i = new Intent(MyApplication.getAppContext(),lo_incall.class);
			               					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			               					i.putExtra("incoming", false);
			               					i.putExtra("number", _voicenumber);
			               					i.putExtra("videocall",false);
			               					
			               					MyApplication.getAppContext().startActivity(i);
			               				}
			               				else
			               				{
			               					Toast.makeText(lo_phonebook.this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
			               				}
			                         		
			                         	 	mTvDialPadInput.setText("");
			                                break; 
			      
			                         case 1: 
			                        	
			                        	 // Same normalisation and self-number check as the voice
			                        	 // case; only the videocall extra differs.
			                        	 String _number = mTvDialPadInput.getText().toString().replace("-", "");
			                     		
			                     		if(_number.length() > VoipModule.mAccessCount)		
			                     			_number = VoipModule.mAccessCodeFMC + _number;
			                     		
			                     		if(!mStorage.getFMCNumber().equals(_number))
			                     		{
			                     			Intent i_video = new Intent(MyApplication.getAppContext(),lo_incall.class);
			                     			i_video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				               				i_video.putExtra("incoming", false);
				               				i_video.putExtra("number", _number);
				               				i_video.putExtra("videocall", true);
			                     			MyApplication.getAppContext().startActivity(i_video);
			                     		}
			                     		else
			                     		{
			                     			Toast.makeText(lo_phonebook.this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
			                     		}
			                     		
			                     		mTvDialPadInput.setText("");
			       
			                             break;               
			                               
			                         }   
			                         dialog.dismiss();   
			                     }   
			                 }   
			                  
			                 )
			                 .show();
						 			
					}
					else
					{
						String _voicenumber = mTvDialPadInput.getText().toString().replace("-", "");
	               				
						if(_voicenumber.length() > VoipModule.mAccessCount)		
							_voicenumber = VoipModule.mAccessCodeFMC + _voicenumber;
	               				
	               				
						// Unlike the dialog path, this voice-only path also requires
						// UCService.mConnection to be connected before opening lo_incall.
						if(!mStorage.getFMCNumber().equals(_voicenumber))
						{
							//시그널 연결상태
							if(UCService.mConnection.isConnected())
							{
								Intent i = new Intent(MyApplication.getAppContext(),
										lo_incall.class);
	               					
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("incoming", false);
								i.putExtra("number",_voicenumber );
		               				
								i.putExtra("videocall",false); 
								
								MyApplication.getAppContext().startActivity(i);
							}
							else
							{
								Toast.makeText(this, getResources().getString(R.string.tong_network_check), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
						}
		               			
						mTvDialPadInput.setText("");
					}
			     }
			   }
			   else
			   {
				   // Shown when VoIP is not registered; the input is left unchanged in this case.
				   Toast.makeText(this, getResources().getString(R.string.tong_voip_msg2), Toast.LENGTH_SHORT).show();
			   }
			break;
		default:
			break;
		}
	}

	/**
	 * Writes an outgoing call log entry for the number with the current time and zero duration;
	 * any failure during the insert, such as a refused permission, is caught and ignored.
	 */
	void InsertCallLog(String _number)
	{
		try
		{
			ContentValues values = new ContentValues(); 
			values.put(CallLog.Calls.NUMBER   , _number); 
			values.put(CallLog.Calls.DATE , System.currentTimeMillis()); 
			values.put(CallLog.Calls.DURATION, 0); 
			values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE); 
			values.put(CallLog.Calls.NEW, 1); 
			values.put(CallLog.Calls.CACHED_NAME, ""); 
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0); 
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values); 
		}
		catch( Exception e)
		{
			
		}
	}
	
	/**
	 * Request code 1; onActivityResult expects the call log screen to return the number in a
	 * "number" extra.
	 */
	void OnClickCallLog()
	{
		// 씨콜로그
		Intent intent = new Intent(this, lo_calllog.class);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Request code 0; the picked contact URI is resolved by getContactInfo in onActivityResult.
	 */
	void OnClickSearch()
	{
		// 주소록 가져오기
		Intent intent = new Intent(Intent.ACTION_PICK); // 주소록 가져오기.
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		
		startActivityForResult(intent, 0); // 상수값 0기준 접점 번호 찾아오기 위함.
	}
	
	
	/**
	 * Rebuilds the input from the current text plus the key's tag, or minus its last character for
	 * backspace, then reformats it; an empty input makes backspace do nothing.
	 */
	public void UpdateDialString( ImageButton btn , Boolean isBackspace)
	{
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(mTvDialPadInput.getText().toString());
		
		if ( isBackspace == true )
		{
			int length = stringBuilder.length(); //get the current number of char's
			
			if(length != 0 )
			{
				// a trailing '-' is removed together with the digit before it
				if(  stringBuilder.charAt(length-1) == '-' )
				{
					stringBuilder.deleteCharAt( length-1)	;
					stringBuilder.deleteCharAt( length-2)	;
				}
				else
					stringBuilder.deleteCharAt( length-1)	;
			}
		
		}
		else
		{
			
			// The button's tag supplies the character, so digit, star and sharp keys share this
			// path.
			stringBuilder.append(btn.getTag());
		}
		
		// formatNumber may insert '-' separators, which is why backspace checks for a trailing
		// dash and the call paths strip dashes.
		mTvDialPadInput.setText(PhoneNumberUtils.formatNumber(stringBuilder.toString()));
	}
	
	// 액티비티 선택 반환값 처리 메소드.
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Only RESULT_OK results are used; other request codes, including INCOMING_CALL_ACTIVITY,
		// fall through the switch.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case 0:
				Uri dataUri = data.getData();
				getContactInfo(dataUri);
				break;
			case 1:
				String _number = data.getExtras().getString("number");
				mTvDialPadInput.setText(PhoneNumberUtils.formatNumber(_number));
				break;
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	// uri 이용 주소록 디비에서 연락처 정보 로딩
	@SuppressLint("NewApi")
	void getContactInfo(Uri dataUri) {
		// Collects every phone number of the picked contact, then fills the input directly for one
		// number, shows a choice list for several, or a toast for none.
		ArrayList <String> _number_list = new ArrayList<String>();

		// 쿼리 수행에 따른 결과 커서단위 취합하여 가져와서 사용.
		Cursor c = managedQuery(dataUri, null, null, null, null);
		
		while (c.moveToNext()) {
			// 커서 상 열번호 추출.
			String id = c.getString(c.getColumnIndex(android.provider.BaseColumns._ID));
			
			String hasPhoneNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			// HAS_PHONE_NUMBER counts as true only when it equals "1", ignoring case.
			boolean b_hasPhone = Boolean.parseBoolean((hasPhoneNumber
					.equalsIgnoreCase("1")) ? "true" : "false");
			// 전화번호 있는 경우 추가질의 수행.
			if (b_hasPhone) {
				// Phone rows are fetched by the contact's _ID, and the DATA1 column of each row is
				// added to the list.
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				
				while (phones.moveToNext()) {
					String phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					
					_number_list.add(phoneNumber);

				}
				phones.close();
			}
		}
		
        if( _number_list.size() <= 0 )
        {
        	 	Toast.makeText(this,  getResources().getString(R.string.tong_msg11), Toast.LENGTH_SHORT).show();
        }
        else if( _number_list.size()  == 1 )
        {
        	 	// When a non-empty mAccessCodeFMS prefixes the number it is removed; for example
        	 	// with "9", "901012345678" becomes "01012345678".
        	 	String item = _number_list.get(0);
        	 	if( VoipModule.mAccessCodeFMS.length() > 0)
        	 	{
        	 		if( item.startsWith( VoipModule.mAccessCodeFMS ) )
        	 		{
        	 			item = item.substring(   VoipModule.mAccessCodeFMS.length(),item.length() ) ;
        	 		}
        	 	}
        	 	
        	 		mTvDialPadInput.setText(PhoneNumberUtils.formatNumber(item));
        }
        else
        {
        	 	// The popup's ListView is found by its "lv_popup" tag, and a tap applies the same
        	 	// prefix removal as the single-number case before closing the dialog.
        	 	LayoutInflater factory  = getLayoutInflater();
        	 	final View v =factory.inflate(R.layout.list_popup, null);
        	 	final AlertDialog alert = new AlertDialog.Builder(this)
        	 		.setTitle(getResources().getString(R.string.tong_msg12))
        	 		.setView(v)
				    .setNegativeButton(getResources().getString(R.string.tong_cancel), null)
				    .show();
				    
        	 	ListView lv_popup = (ListView)v.findViewWithTag("lv_popup");
        	 	list_popup_adapter _adapter = new list_popup_adapter( this , R.layout.list_popup_row , _number_list);
        	 	lv_popup.setAdapter(_adapter);
        	 	lv_popup.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	 	{
        	 		
        	 		@Override
        	 		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
        	 		{

        	 			String item = (String) parent.getAdapter().getItem(position);
        	 			if( VoipModule.mAccessCodeFMS.length() > 0)
        	 		 	{
        	 			 	if( item.startsWith( VoipModule.mAccessCodeFMS ) )
        	 			 	{
        	 		 			item = item.substring(   VoipModule.mAccessCodeFMS.length(),item.length() ) ;
        	 		 		}
        	 		 	}
        	 			
        	 			mTvDialPadInput.setText(PhoneNumberUtils.formatNumber(item));
        	 			
    					alert.cancel();

        	 		}
        	 	});
        }
	}
	
	/**
	 * Undoes the listener and receiver registrations made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * UCService.mbRunning is true only while this screen, or another screen that sets it, is in
	 * the resumed state.
	 */
	@Override
	protected void onPause() {
		// State is now 'pause' ; it may still be visible		
		UCService.mbRunning = false;		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		//State is 'resume' ; it is now visible and active		
		UCService.mbRunning = true;		
		super.onResume();
	}

	@Override
	public void onCallStateChanged(LinphoneCall call,
			LinphoneCall.State state, String message) {
		LinphoneManager.getLcIfManagerNotDestroyedOrNull();
	}
	
	/**
	 * Starts the incoming call Activity.
	 */
	public void startIncomingCallActivity() {
		// Opens the incoming call screen with request code INCOMING_CALL_ACTIVITY.
		Intent intent = new Intent().setClass(this, IncomingCallActivity.class);
		startActivityForResult(intent, INCOMING_CALL_ACTIVITY);
	}
}
