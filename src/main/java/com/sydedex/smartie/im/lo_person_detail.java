/*
 * Shows one person's profile card and lets the user act on it. The person's jid and an install
 * flag come from the launching intent, and their name, department, numbers, email and works are
 * read once from UCService into the views. Tapping one of the three number rows selects which
 * number the call buttons dial: a plain phone call, a prefixed call, or an in-app VoIP voice or
 * video call. The chat, memo and group buttons hand the jid to other screens or to UCService. On
 * one's own card, tapping the photo leads through capture or pick, then crop, then a multipart
 * upload whose returned link replaces the photo. Between onResume and onPause a receiver shows a
 * toast for incoming chat and memo messages.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements OnClickListener so that one onClick serves every button and number row that onCreate
 * wires up.
 */
public class lo_person_detail extends Activity implements OnClickListener {
	/**
	 * Jid of the person shown, taken from the "jid" extra; it keys every UCService lookup, the
	 * chat room, the memo and the group calls.
	 */
	String mJID;
	/**
	 * Taken from the "install" extra; when false, chat and memo stop at a toast.
	 */
	boolean mbInstall = false;
	/**
	 * True when the stored own jid, with its resource removed, equals mJID; it enables photo
	 * change and blocks chat, memo and group editing.
	 */
	boolean mbMySelf = false;
	TextView mtv_Phonenumber;
	TextView mtv_OfficePublicNumber;
	TextView mtv_OfficePrivateNumber;
	TextView mtv_Email;
	TextView mtv_works;
	CustomizeDialog_Media_Popup mDialog_Media_Popup;
	/**
	 * Request codes for startActivityForResult; the camera and gallery paths both end in a crop
	 * launched under CROP_FROM_CAMERA.
	 */
	private final int SELECT_IMAGE = 1;
	private final int CAPTURE_IMAGE = 2;
	private final int CROP_FROM_CAMERA = 3;
	/**
	 * File the camera writes into; set to null after a gallery pick so the crop handler never
	 * deletes the user's own image.
	 */
	Uri mImageCaptureUri;
	GlobalStorage mStorage = new GlobalStorage();
	
	CustomDialog_SelectGroup mDialog_SelectGroup;
	/**
	 * An empty string means no photo, which selects the placeholder; HttpFileUpload replaces it
	 * with the uploaded link.
	 */
	String mImageLink;
	LinearLayout mLL_Phonenumber = null;
	LinearLayout mLL_Officepublicnumber = null;
	LinearLayout mLL_Officeprivatenumber = null;
	/**
	 * Selected number row: -1 none, 0 mobile, 1 office public, 2 office private; while it is -1
	 * GetSelectString returns "" and the call buttons do nothing.
	 */
	int mSelectType=-1;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.lo_person_detail);
	     
	        // The caller must put "jid" and "install" into the launch extras.
	        Bundle b=getIntent().getExtras();
	        mJID=b.getString("jid");
	        mbInstall = b.getBoolean("install");
	        mStorage.init(this);
	        String _myjid = mStorage.getJID();
	        // The stored jid may carry "/resource"; removing it lets the comparison with the bare
	        // mJID succeed.
	        _myjid = _myjid.replace("/" + UCService.mResource, "");
	        if (_myjid.equals(mJID) == true) {
	        	mbMySelf = true;
	        }
	        mDialog_SelectGroup =new CustomDialog_SelectGroup(this, R.style.Transparency_dialog);
	        // An empty link selects the placeholder image below, and a non-empty one selects the
	        // WebView.
	        mImageLink = UCService.GetPersonImageLink(mJID);
	        ImageView iv_profile = (ImageView) findViewById(R.id.profile_detail_image);
	        iv_profile.setOnClickListener(new OnClickListener(){
	        	@Override
				public void onClick(View v) {
	        		// mDialog_Media_Popup is only assigned at the end of onCreate; this is safe
	        		// because clicks cannot arrive before onCreate returns. Only one's own photo can be
	        		// replaced.
	        		if (mbMySelf == true) mDialog_Media_Popup.show();
				}});
			WebView wv_profile = (WebView) findViewById(R.id.profile_detail_webview);
			wv_profile.setWebViewClient(new CWebViewClient(this));
			wv_profile.setFocusableInTouchMode(true);
			// LOAD_NO_CACHE makes the WebView fetch the image from the network rather than from
			// its cache.
			wv_profile.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Acts only on ACTION_UP. Returning false leaves the event to the WebView as well. Own
			// card opens the photo popup; another person's card opens the full viewer when a link
			// exists.
			wv_profile.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (mbMySelf == true) {
							mDialog_Media_Popup.show();
						} else {
							if (mImageLink.length() > 0) {
								Intent intent = new Intent(lo_person_detail.this,
										lo_image_viewer.class);
								intent.putExtra("weburl", mImageLink);
								startActivity(intent);
							}
						}
						break;
					}
					return false;
				}
			});
			if (mImageLink.length() > 0) {
				iv_profile.setVisibility(View.GONE);
				wv_profile.setVisibility(View.VISIBLE);
				wv_profile.setBackgroundColor(Color.TRANSPARENT);
				wv_profile.setFocusable(true);
				// The page is built locally around the link, so no base URL is needed.
				wv_profile.loadDataWithBaseURL(null, creHtmlBody_image(mImageLink), "text/html", "utf-8", null);
			} else {
				iv_profile.setVisibility(View.VISIBLE);
				wv_profile.setVisibility(View.GONE);
				iv_profile.setImageResource(R.drawable.profile_img);
			}
	        	
	        TextView tv = (TextView)findViewById(R.id.profile_detail_name);
 			// GetSelectString later reads the numbers back from these views, so the text shown is
 			// exactly what gets dialed.
 			tv.setText( UCService.GetPersonName(mJID) );
 			TextView tv1 = (TextView)findViewById(R.id.profile_detail_department);
 			tv1.setText( UCService.GetPersonFullDepartment(mJID) );
 			mtv_Phonenumber = (TextView)findViewById(R.id.profile_detail_phonenumber);
 			mtv_Phonenumber.setText( UCService.GetPersonMobilePublic01(mJID) );
 			
 			mtv_OfficePublicNumber = (TextView)findViewById(R.id.profile_detail_office_public_number);
 			mtv_OfficePublicNumber.setText( UCService.GetPersonOfficePublicNumber(mJID) );
 			mtv_OfficePrivateNumber = (TextView)findViewById(R.id.profile_detail_office_private_number);
 			mtv_OfficePrivateNumber.setText( UCService.GetPersonOfficePrivateNumber(mJID) );
 			mtv_Email = (TextView)findViewById(R.id.profile_detail_email);
 			mtv_Email.setText( UCService.GetPersonEmail(mJID) );
 			mtv_works = (TextView)findViewById(R.id.profile_detail_works);
 			mtv_works.setText( UCService.GetPersonWorks(mJID) );
 			
 			Button bt = (Button)findViewById(R.id.profile_detail_chatting);
			bt.setOnClickListener(this);
			bt =(Button)findViewById(R.id.profile_detail_note);
			bt.setOnClickListener(this);
			bt =(Button)findViewById(R.id.profile_detail_add_mygroup);
			bt.setOnClickListener(this);
			bt =(Button)findViewById(R.id.profile_detail_freezone);		
			// The freezone button only gets a listener when the stored setting enables it;
			// otherwise it is removed from the layout.
			if(mStorage.getUseFmsDialer() == false) {
				bt.setVisibility(View.GONE);
			} else {
				bt.setOnClickListener(this);
			}
			bt =(Button)findViewById(R.id.profile_detail_3gcall);
			bt.setOnClickListener(this);
			bt =(Button)findViewById(R.id.profile_detail_wificall);
			bt.setOnClickListener(this);
 			
			// These rows do not dial; onClick only records which of them is selected.
			mLL_Phonenumber=(LinearLayout)findViewById(R.id.profile_ll_phonenumber);
			mLL_Phonenumber.setOnClickListener(this);
			mLL_Officepublicnumber=(LinearLayout)findViewById(R.id.profile_ll_office_public_number);
			mLL_Officepublicnumber.setOnClickListener(this);
			mLL_Officeprivatenumber=(LinearLayout)findViewById(R.id.profile_ll_office_private_number);
			mLL_Officeprivatenumber.setOnClickListener(this);
			LinearLayout ll=(LinearLayout)findViewById(R.id.profile_ll_email);
			ll.setOnClickListener(this);
			
			
			// Built last and shown from the bottom of the screen; the photo listeners above rely
			// on it only after onCreate has finished.
			mDialog_Media_Popup = new CustomizeDialog_Media_Popup(this, R.style.Transparency_dialog);
	        mDialog_Media_Popup.getWindow().setGravity(Gravity.BOTTOM);
		 
	 }
	 /**
	  * Inserts the link unchanged into the img src; width 100% scales the image to the WebView's
	  * width.
	  */
	 public String creHtmlBody_image(String _imageURL) {
			StringBuffer sb = new StringBuffer("<HTML>");
			sb.append("<HEAD></HEAD><BODY>");
			sb.append("<img width=\"100%\" src=\"" + _imageURL + "\"/>");
			sb.append("</BODY></HTML>");
			return sb.toString();
		}
	 /**
	  * Each override only defers to WebViewClient. Setting any client keeps page loads inside this
	  * WebView rather than passing them to another app.
	  */
	 public class CWebViewClient extends WebViewClient {

			public CWebViewClient(Context ctx) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	/**
	 * Bottom popup with two choices; each starts the camera or the picker and then hides the
	 * popup, whose result arrives in onActivityResult.
	 */
	public class CustomizeDialog_Media_Popup extends Dialog implements View.OnClickListener{
	    public CustomizeDialog_Media_Popup(Context context, int theme) {
	            super(context, theme);
	            setContentView(R.layout.dialog_profile_media_popup);
	            findViewById(R.id.profile_media_popup_fromreal_picture).setOnClickListener(this);
	            findViewById(R.id.profile_media_popup_from_picture).setOnClickListener(this);
	    }
	    @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.profile_media_popup_fromreal_picture:
				doTakePhotoAction();
				mDialog_Media_Popup.hide();
				break;
				
			case R.id.profile_media_popup_from_picture:
				doSelectImage();
				mDialog_Media_Popup.hide();
				break;
			}
		}
	}
	
	/**
	 * Multi-choice list of group names, filled once when the dialog is built; OK sends the checked
	 * names for mJID, and Cancel only hides it.
	 */
	public class CustomDialog_SelectGroup extends Dialog implements View.OnClickListener {
		public CustomDialog_SelectGroup(Context context, int theme){
			super(context, theme);
			setContentView(R.layout.dialog_select_group);
			ListView lv = (ListView) findViewById(R.id.dialog_select_group_list);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(lo_person_detail.this,android.R.layout.simple_list_item_multiple_choice, UCService.mPGM.mygroup_GetGroupNameList());
			lv.setAdapter(adapter);
			findViewById(R.id.dialog_select_group_bt_ok).setOnClickListener(this);
			findViewById(R.id.dialog_select_group_bt_cancel).setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.dialog_select_group_bt_ok:
				OnClickOKButton();
				mDialog_SelectGroup.hide();
				break;
			case R.id.dialog_select_group_bt_cancel:
				mDialog_SelectGroup.hide();
				break;
			}
		}
		/**
		 * Walks every adapter position and copies the checked names, in list order, to the front
		 * of the array; e.g. with positions 0 and 2 checked out of 3, it sends {name0, name2}.
		 */
		void OnClickOKButton(){
			int count = 0;
			ListView lv = (ListView) findViewById(R.id.dialog_select_group_list);
			SparseBooleanArray sba = lv.getCheckedItemPositions();
			String[] _group = new String[sba.size()];
			for(int x = 0; x < lv.getAdapter().getCount(); x++){
				if(sba.get(x)){
					_group[count] = (String) lv.getAdapter().getItem(x);
					count++;
				}
			}
			UCService.XMPP_AddMyGroup(mJID, _group);
		}
	}
	/**
	 * Popup with a checkable row for each group of the jid, as mygroup_GetGroupNameList2 returns
	 * them. Taps toggle each item's mCheck, and the positive button saves the checked set as one
	 * comma-joined string.
	 */
	void SelectGroup(String _jid){
		LayoutInflater l = getLayoutInflater();
		View popup = l.inflate(R.layout.list_popup, null);
		ListView lv_popup = (ListView)popup.findViewWithTag("lv_popup");
		list_check_popup_adapter _adapter = new list_check_popup_adapter(this, R.layout.list_check_popup_row, UCService.mPGM.mygroup_GetGroupNameList2(_jid));
		lv_popup.setAdapter(_adapter);
		lv_popup.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
				CheckBox checkbox = (CheckBox) v.findViewWithTag("check");
				// Rows without a checkbox tagged "check" are ignored.
				if (checkbox == null) return;
				Adapter _adapter = parent.getAdapter();
				check_popup_item c = (check_popup_item)_adapter.getItem(position);
				// The checkbox and the item's mCheck flip together, because the positive button
				// reads mCheck from the adapter items, not from the views.
				if (checkbox.isChecked()) {
					checkbox.setChecked(false);
					c.mCheck = false;
				} else {
					checkbox.setChecked(true);
					c.mCheck = true;
				}
			}
		});
		
		AlertDialog.Builder _dialog_builder = new AlertDialog.Builder(this);
		_dialog_builder.setTitle(getResources().getString(R.string.tong_group_msg1)).setView(popup)
		.setNegativeButton(getResources().getString(R.string.tong_cancel),null)
		.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Joins the checked names with commas and no trailing comma; e.g. with A and C
				// checked it builds "A,C".
				String _check = "";
				for(int x = 0; x < _adapter.getCount(); x++) {
					if(((check_popup_item)_adapter.getItem(x)).mCheck) {
						if (_check.length() > 0) {
							_check += ",";
						}
						_check += ((check_popup_item)_adapter.getItem(x)).mName;
					}			
				}
				// With nothing checked, a toast is shown and no change is sent.
				if (_check.length() <= 0) {
					Toast.makeText(lo_person_detail.this, "하나 이상의 그룹에 속해야 합니다.", Toast.LENGTH_SHORT).show();
				} else {
					UCService.mPGM.mygroup_ChangeGroupData(_jid,_check);
				}
				
			}
		})
		.show();
	}
	 /**
	  * Single click handler for every view registered in onCreate; ids without a case fall to the
	  * default toast.
	  */
	 public void onClick(View view){
		 switch(view.getId())
		 {
		 case R.id.profile_ll_phonenumber:
			 // The row ids map to the type codes 0 for mobile, 2 for office private and 1 for
			 // office public.
			 SetSelectType(0);
			 break;
		 case R.id.profile_ll_office_private_number:
			 SetSelectType(2);
			 break;
		 case R.id.profile_ll_office_public_number:
			 SetSelectType(1);
			 break;
		 case R.id.profile_ll_email:
		 {
			 String e = mtv_Email.getText().toString();
			 if (e.length() > 0) {
				 // Several addresses separated by ";" become separate EXTRA_EMAIL recipients; a
				 // field with two addresses yields two entries.
				 String [] token = e.split(";");
				 Intent sendIntent = new Intent(Intent.ACTION_SEND);
	             sendIntent.putExtra(Intent.EXTRA_EMAIL, token);
	             sendIntent.setType("message/rfc822");
	             startActivity(Intent.createChooser(sendIntent, "Choose Email Client"));	 
			 }
			break;
		 }
		 case R.id.profile_detail_chatting:
			 // Not installed ends the handler with return, and one's own card ends with break;
			 // both show a toast first and open nothing.
			 if (mbInstall == false) {
				 Toast.makeText(this, getResources().getString(R.string.tong_msg70), Toast.LENGTH_SHORT).show();
				 return;
			 }
			 if(mbMySelf == true) {
				 Toast.makeText(this, getResources().getString(R.string.tong_msg69), Toast.LENGTH_SHORT).show();
				 break;
			 }
			 // The chat screen gets the room id the chatting manager holds for this jid, with the
			 // jid as its key.
			 String _roomid = UCService.mChattingMgr.GetRoomID(mJID);
			 Intent intent = new Intent(this, lo_chatting.class);
			 intent.putExtra("roomid", _roomid);
			 intent.putExtra("key", mJID);
			 startActivity(intent);
			break;
		 case R.id.profile_detail_note:
			 if (mbInstall == false) {
				 Toast.makeText(this, getResources().getString(R.string.tong_msg70), Toast.LENGTH_SHORT).show();
				 return;
			 }
			 if(mbMySelf == true) {
				 Toast.makeText(this, getResources().getString(R.string.tong_msg69), Toast.LENGTH_SHORT).show();
				 break;
			 }
			 Intent memoIntent = new Intent(this, lo_memo.class);
			 // The memo screen is addressed to this jid with an empty starting message.
			 memoIntent.putExtra("checklist", mJID);
			memoIntent.putExtra("message", "");
			startActivity(memoIntent);
			break;
		 case R.id.profile_detail_add_mygroup:
			 if (mbMySelf == true) {
				 Toast.makeText(this, getResources().getString(R.string.tong_msg69), Toast.LENGTH_SHORT).show();
				 break;
			 }
			 SelectGroup(mJID);
			 break;
		 case R.id.profile_detail_freezone:
		 {
			 String _fn = GetSelectString();
			 if (_fn.length() > 0) {
				 _fn = _fn.replace("-", "");
				 // The selected number loses its dashes and is placed after the fixed prefix and a
				 // comma, ending in "#"; e.g. "010-1234-5678" dials "5550100,01012345678#" (encoded, so
				 // the "#" is no URI fragment).
				 _fn = "5550100" + "," + _fn + "#";
				 // Uri.encode also turns the comma into an escaped sequence, so the whole dial
				 // string passes as one tel: value.
				 String _call = "tel:" + Uri.encode(_fn);
				 startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(_call))); 
			  }
			 break;
		 }
		 case R.id.profile_detail_3gcall:
		 {
			 String _fg = GetSelectString();
			 if (_fg.length() > 0) {
				 Intent _intent = new Intent(Intent.ACTION_CALL);
				 // The selected number goes into the tel: URI unencoded and dashes included,
				 // unlike the freezone path.
				 _intent.setData(Uri.parse("tel:"+_fg));
				 startActivity(_intent);
			 }
			 break;
		 }
		 case R.id.profile_detail_wificall:
			 // VoIP calls need VoipModule.mbRegister to be true; otherwise a toast is shown and
			 // nothing is dialed.
			 if (VoipModule.mbRegister == false) {
				 Toast.makeText(this, getResources().getString(R.string.tong_voip_msg2), Toast.LENGTH_SHORT).show();
				 break;
			 }
			   
			 String _fw = GetSelectString();
			 if (_fw.length() > 0) {
				 // A number longer than mAccessCount gets mAccessCodeFMC put in front; e.g. with
				 // mAccessCount 4, "1234" stays as it is while "01012345678" is prefixed.
				 if (_fw.length() > VoipModule.mAccessCount) {
					 _fw = VoipModule.mAccessCodeFMC + _fw;
				 }
				 // With video calls enabled the user picks voice (item 0) or video (item 1); each
				 // choice reads the selected number again and applies the same prefix rule.
				 if(mStorage.getUseVideoCall() == true)
				 {
					 // Dialogue... 
					 String[] strItems = {  
								getResources().getString(R.string.tong_msg117),   
						      	getResources().getString(R.string.tong_msg118)};    
				     AlertDialog.Builder ad = new AlertDialog.Builder(lo_person_detail.this);  
				     ad.setTitle(getResources().getString(R.string.tong_msg116));
				     // -1 leaves no item preselected; the dialog is dismissed after any choice.
				     ad.setSingleChoiceItems( strItems, -1, new DialogInterface.OnClickListener(){  
					 public void onClick(DialogInterface dialog, int which) 
					 {  
					  switch(which){  
					  case 0:  
						   // Voice call  
						  String _fw = GetSelectString();
						  // As in the other voice paths, the access code is prepended when the number
						  // is longer than mAccessCount.
						  if (_fw.length() > VoipModule.mAccessCount) {
						         _fw = VoipModule.mAccessCodeFMC + _fw;
						  }
							// Calling one's own stored FMC number is refused with a toast.
							if(mStorage.getFMCNumber().equals(_fw) == true){
								Toast.makeText(lo_person_detail.this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
							} else {
								// The application context is not an activity context, so
								// FLAG_ACTIVITY_NEW_TASK is set to allow startActivity from it.
								Intent i = new Intent(MyApplication.getAppContext(),lo_incall.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("incoming", false);
								i.putExtra("number", _fw);
								i.putExtra("videocall",false);
								MyApplication.getAppContext().startActivity(i);	  
							}  
						  break;  
					  case 1:   
						 // Video call 
						  String _fwv = GetSelectString();
						  if (_fwv.length() > VoipModule.mAccessCount) {
							  _fwv = VoipModule.mAccessCodeFMC + _fwv;
						  }
							if(mStorage.getFMCNumber().equals(_fwv) == true){
								Toast.makeText(lo_person_detail.this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
							} else {
								Intent iv = new Intent(MyApplication.getAppContext(),lo_incall.class);
								iv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								iv.putExtra("incoming", false);
								iv.putExtra("number", _fwv);
								iv.putExtra("videocall",true);
								MyApplication.getAppContext().startActivity(iv);	  
							} 
							 break; 
					  default:   
						  break;  
					  }  
					  dialog.dismiss(); 
					 }});  
				  ad.show();
				 } else {
					 // Without video calling this goes straight to a voice call, with the same
					 // prefix and own-number rules.
					 String _fww = GetSelectString();
					 if (_fww.length() > VoipModule.mAccessCount) {
						 _fww = VoipModule.mAccessCodeFMC + _fww;
					 }
					 
					if(mStorage.getFMCNumber().equals(_fww) == true){
						Toast.makeText(this, getResources().getString(R.string.tong_msg120), Toast.LENGTH_SHORT).show();
					} else {
						Intent i = new Intent(MyApplication.getAppContext(),lo_incall.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("incoming", false);
						i.putExtra("number", _fww);
						i.putExtra("videocall",false);
						MyApplication.getAppContext().startActivity(i);	  
					}  
				 }
			 }
			 break;
		 default:
			 Toast.makeText(this, getResources().getString(R.string.tong_msg38), Toast.LENGTH_SHORT).show();
			 break;
		 }
	}
	 
	 /**
	  * Reads the number from the view of the selected row; returns "" for -1 or any other unknown
	  * type.
	  */
	 String GetSelectString(){
		 String _str = "";
		 switch(mSelectType)
		 {
		 case 0:
			 _str=mtv_Phonenumber.getText().toString();
			 break;
		 case 1:
			 _str=mtv_OfficePublicNumber.getText().toString();
			 break;
		 case 2:
			 _str=mtv_OfficePrivateNumber.getText().toString();
			 break;
		 }
		 return _str;
	 }
	
	 /**
	  * Stores the type and gives the chosen row its "_on" background and the other two their
	  * normal one; the first row uses the top drawables and the others use the middle ones. Values
	  * outside 0 to 2 are stored but change no background.
	  */
	 void SetSelectType(int _type)
	 {
		 mSelectType=_type;
		 switch(mSelectType)
		 {
		 case 0:
			 mLL_Phonenumber.setBackgroundResource(R.drawable.profile_list_top_on);
			 mLL_Officepublicnumber.setBackgroundResource(R.drawable.profile_list_middle);
			 mLL_Officeprivatenumber.setBackgroundResource(R.drawable.profile_list_middle);
			 break;
		 case 1:
			 mLL_Phonenumber.setBackgroundResource(R.drawable.profile_list_top);
			 mLL_Officepublicnumber.setBackgroundResource(R.drawable.profile_list_middle_on);
			 mLL_Officeprivatenumber.setBackgroundResource(R.drawable.profile_list_middle);
			 break;
		 case 2:
			 mLL_Phonenumber.setBackgroundResource(R.drawable.profile_list_top);
			 mLL_Officepublicnumber.setBackgroundResource(R.drawable.profile_list_middle);
			 mLL_Officeprivatenumber.setBackgroundResource(R.drawable.profile_list_middle_on);
			 break;
		 }
	 }
 
	@Override
	protected void onResume() {
		// mbRunning is true only while this screen is in the foreground; onPause sets it back to
		// false.
		UCService.mbRunning = true;
        UCService.SetNewMessageCount();
        
        IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE");
		intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
		// Registered here and unregistered in onPause, so the two calls stay paired across each
		// resume and pause.
		registerReceiver(mReceiver, intentfilter);
       
		super.onResume();
	}
	
	/**
	 * Both actions show the same toast built from the intent's "message" extra.
	 */
	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE"))
        	{
        		RecvPushToast(intent.getStringExtra("message"));
	        
        	}else if(intent.getAction().equals("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE"))
        	{
        		RecvPushToast(intent.getStringExtra("message"));
        	}
        }
    };
    
    /**
     * Toast with a custom layout: the app name as title and the message below, centered and
     * shifted 100 pixels up.
     */
    void RecvPushToast(String _message){
    	Toast toast = new Toast(this);
	    
	    View view = View.inflate(this,R.layout.custom_c2dm_toast, null);
	    TextView tv_name = (TextView)view.findViewWithTag("name");
	    TextView tv_message = (TextView)view.findViewWithTag("message");
	    
	    tv_message.setText(_message);
	    tv_name.setText(getResources().getString(R.string.app_name));
	    
	    toast.setView(view);
	    toast.setGravity(Gravity.CENTER, 0, -100);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.show();
    }
    @Override
	protected void onDestroy() {
    	// Dismisses the popup so its window is not left attached to the destroyed activity.
    	mDialog_Media_Popup.dismiss();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		UCService.mbRunning = false;
        unregisterReceiver(mReceiver);
		
		super.onPause();
	}
	 // profile image 
	///////////////////////////////////////////////////////////////////////
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
      	intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, CAPTURE_IMAGE);
	}
	 /**
	  * Opens any app that offers image content; the chosen URI comes back as data in
	  * onActivityResult.
	  */
	 void doSelectImage(){
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, SELECT_IMAGE);
	}
	/**
	 * Drives the photo chain: capture goes to crop, a gallery pick goes to AR_SelectImage and then
	 * crop, and the crop result goes to upload. Any result other than RESULT_OK, such as a cancel,
	 * stops the chain at that step.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case (SELECT_IMAGE): {
			AR_SelectImage(data);
			break;
		}
		case CAPTURE_IMAGE:

			// Asks for a 78 by 80 output at a 1:1 aspect, returned inline in the "data" extra
			// rather than as a file.
			Intent intent = new Intent ("com.android.camera.action.CROP");
		    intent.setDataAndType(mImageCaptureUri, "image/*");
		    intent.putExtra("outputX", 78);
			intent.putExtra("outputY", 80);
		    intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		    intent.putExtra("scale", true);
		    intent.putExtra("return-data", true); 
			startActivityForResult(intent, CROP_FROM_CAMERA);
			break;
		case CROP_FROM_CAMERA:
			// The cropped bitmap is read from the "data" extra and uploaded to the URL held in
			// storage.
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				HttpFileUpload(mStorage.getImageUploadUrl(), "", photo);
			}
			// Removes the camera's temporary file once the crop result is handled (none after a
			// gallery pick, whose file is the user's own).
			if (mImageCaptureUri != null) {
			File f = new File(mImageCaptureUri.getPath());
			if (f.exists())	f.delete();
			}
			break;
		}
	}
	/**
	 * Clears the capture URI so the crop handler deletes nothing, then crops the picked content
	 * URI with the same settings as the camera path.
	 */
	void AR_SelectImage(Intent _data){
		mImageCaptureUri = null;
		Intent intent = new Intent ("com.android.camera.action.CROP");
	    intent.setDataAndType(_data.getData(), "image/*");
	    intent.putExtra("outputX", 78);
		intent.putExtra("outputY", 80);
	    intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", true); 
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}
	/**
	 * Sends the bitmap as a multipart POST with the part "uploadfile" named <account>.jpg. The
	 * body is the boundary line, the headers, a blank line, the JPEG bytes, then the closing
	 * boundary. A reply equal to the fail marker, or any exception, shows the failure toast. Any
	 * other reply becomes the new image link, shown at once.
	 */
	void HttpFileUpload(String urlString, String params, Bitmap _bitmap) 
    {
		String _fname = mStorage.getAccount();
		String _tempFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _fname + ".jpg";
	    try
	    {
	    	String lineEnd = "\r\n";
	        String twoHyphens = "--";
	        // The boundary in the Content-Type header must match the body; body delimiters get
	        // "--" in front, and the closing one also gets "--" after it.
	        String boundary =  "*****";
	        URL url = new URL(urlString);
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	        
	    	DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	    	dos.writeBytes(twoHyphens + boundary + lineEnd); 
	    	dos.writeBytes("Content-Disposition: form-data; name=\"uploadfile\";filename=\"" + _fname + ".jpg\"" + lineEnd); 
	    	dos.writeBytes(lineEnd); 
	    	
	    	// Writes the bitmap as JPEG to _tempFileName, the same file the next line opens for
	    	// reading.
	    	SaveBitmapToFileCache(_bitmap, _tempFileName);   
	    	FileInputStream _fileinputstream = new FileInputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), _fname + ".jpg"));

	    	int bytesAvailable = _fileinputstream.available(); 

	    	int maxBufferSize = 1024;
	    	// Chunks are at most 1024 bytes; e.g. a 2500-byte file is sent as 1024, 1024 and 452
	    	// bytes, then available() is 0, read returns 0 and the loop ends.
	    	int bufferSize = Math.min(bytesAvailable, maxBufferSize);

	    	byte[] buffer = new byte[bufferSize];

	    	// read file and write it into form...
	    	int bytesRead = _fileinputstream.read(buffer, 0, bufferSize); 
	    	int sendTotal = 0;
	    	while (bytesRead > 0)
	    	{ 
	    	  dos.write(buffer, 0, bytesRead);
	    	  sendTotal += bytesRead;
	    	  bytesAvailable = _fileinputstream.available(); 
	    	  bufferSize = Math.min(bytesAvailable, maxBufferSize); 
	    	  bytesRead = _fileinputstream.read(buffer, 0, bufferSize);
	    	}
	    	dos.writeBytes(lineEnd);   
	    	dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);   
	    	_fileinputstream.close();
	    	
	        dos.flush();
	        // Reading the response completes the request; every character up to end of stream is
	        // collected into one string.
	        InputStream is = conn.getInputStream();
	        StringBuffer b = new StringBuffer();
	        for ( int ch; (ch = is.read()) != -1; ) 
	        {
	        	b.append((char) ch);
	        }
	        dos.close();
	        if (b.toString().equals("#UPLOAD:fail...\r\n") == true) {
	        	Toast.makeText(this, getResources().getString(R.string.tong_msg122), Toast.LENGTH_SHORT).show();
	        } else {
	        	// The link is everything after the first 16 characters of the reply, with CRLFs
	        	// removed.
	        	mImageLink = b.toString().substring(16).replace("\r\n", "");
	        	// The person cache too, which GetPersonImageLink reads when this card is opened again.
	        	if (UCService.mPersons.containsKey(mJID)) UCService.mPersons.get(mJID).mImageLink = mImageLink;
	        	Toast.makeText(this, getResources().getString(R.string.tong_msg121), Toast.LENGTH_SHORT).show();
	        	// reload webview with the new link (shown in place of the placeholder)
	        	WebView wv_profile = (WebView)findViewById(R.id.profile_detail_webview);
	    		findViewById(R.id.profile_detail_image).setVisibility(View.GONE);
	    		wv_profile.setVisibility(View.VISIBLE);
	    		// Swaps the placeholder for the WebView and loads the new link, as onCreate does
	    		// for an existing photo.
	    		wv_profile.loadDataWithBaseURL(null, creHtmlBody_image(mImageLink), "text/html", "utf-8", null);
	        }
	        
	    }
	    catch (Exception e)
	    {
	    	Toast.makeText(this, getResources().getString(R.string.tong_msg122), Toast.LENGTH_SHORT).show();
	    }
	    // The temporary JPEG is deleted after both success and failure, including after an
	    // exception.
	    File f = new File(_tempFileName);
		if (f.exists())	f.delete();
    }
	/**
	 * Writes the bitmap as JPEG at quality 100. createNewFile leaves an existing file in place,
	 * and FileOutputStream then overwrites it. Errors are only printed, so the caller goes on to
	 * open the file.
	 */
	private void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath)   
    {   
		 File fileCacheItem = new File(strFilePath);
		 OutputStream out = null; 
		 try 
		 { 
			 fileCacheItem.createNewFile(); 
			 out = new FileOutputStream(fileCacheItem); 
			 bitmap.compress(CompressFormat.JPEG, 100, out); 
		 } catch (Exception e) 
		 {
			 e.printStackTrace(); 
		 } 
		 finally 
		 { 
			 try { out.close(); } 
			 catch (IOException e) { e.printStackTrace(); } 
		 }   
    } 	
}
