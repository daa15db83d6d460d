/*
 * Composes a memo to a comma-separated list of contacts, or, when a "message" extra is non-empty,
 * shows a received memo read-only with a long-press copy option. onCreate publishes the activity
 * in UCService.mlo_memo, and onDestroy clears it. GetToTag builds both the recipient tag passed to
 * UCService.XMPP_SendMemoMessage and the display names. Result_SendMemo posts the send outcome to
 * the handler, which stores the memo and finishes on success or shows the error. While resumed, a
 * receiver shows incoming chat and memo broadcasts as a custom toast.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class lo_memo extends Activity implements View.OnClickListener
{
	/**
	 * The what codes the handler switches on.
	 */
	public static final int SEND_SUCCESS = 0;
	public static final int SEND_FAILED = 1;
	
	/**
	 * mToTag and mNames are built by appending in GetToTag, so they must start empty and be built
	 * only once per activity.
	 */
	String mToTag = "";
	String mNames = "";
	String mSubject = "memo";
	String mContent = "";
	/**
	 * Captured at send time and stored with the memo on success, so the saved time matches the
	 * timestamp that was sent.
	 */
	long mDate   = 0;
	String mJIDs;
	
	ProgressDialog mSearchProgressDlg;
	EditText mETMessage;
	
	boolean mReadOnly = false;
	
	ClipboardManager mClipboard;
	
    GlobalStorage mStorage = new GlobalStorage();
    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lo_memo);
        
        UCService.mlo_memo = lo_memo.this;
        
        mStorage.init(this);
    	
        Bundle b		= this.getIntent().getExtras();
        mJIDs	        = b.getString("checklist");
        mContent	    = b.getString("message");
        
        mClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
        
		mSearchProgressDlg = new ProgressDialog(this);
		mSearchProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSearchProgressDlg.setMessage( getResources().getString(R.string.tong_msg67) );
		mSearchProgressDlg.setCancelable(false);
		
        mETMessage = (EditText)findViewById(R.id.lo_memo_et_message);
        // A non-empty message means an existing memo is being viewed. The field becomes
        // unfocusable, and a long press offers copying instead of editing.
        if(mContent.length() > 0)
        {
        	mReadOnly = true;
        	
	        mETMessage.setFocusable(false);
	        mETMessage.setText(mContent);
	        
	        mETMessage.setOnLongClickListener(new View.OnLongClickListener()
	        {
				public boolean onLongClick(View v) 
				{
					popClipfunc();
					return true;
				}
	        });
	        
	        Button bt = (Button)findViewById(R.id.lo_memo_bt_send);
	        bt.setText(getResources().getString(R.string.tong_msg79));
	        
	        TextView _tvTitle = (TextView)findViewById(R.id.lo_memo_et_title);
	        _tvTitle.setText(getResources().getString(R.string.tong_send_memo));
        }
        
        //gen message_to_field
        GetToTag();
        
        
        String strColor = "#636363";
        SpannableStringBuilder sp = new SpannableStringBuilder( "To. " + mNames );   
        // Span 0–2 covers only "To". For "To. Ann,Bob", only "To" turns gray; the ". " and the
        // names keep the default color.
        sp.setSpan(new ForegroundColorSpan(Color.parseColor(strColor)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
        TextView _tvToList = (TextView)findViewById(R.id.lo_memo_tv_tolist);
        // append keeps any text the layout already placed in the view.
        _tvToList.append(sp);
        
		//InButton
		Button bt_send = (Button)findViewById(R.id.lo_memo_bt_send);
		bt_send.setOnClickListener(this);

	    // mReceiver is registered in onResume, which always follows.
    }//end onCreate
    

    /**
     * Only item index 0 (copy all) has an action; picking any other item just closes the dialog.
     */
    void popClipfunc()
    {
        new AlertDialog.Builder(lo_memo.this)
        .setItems(R.array.read_only_clipboard_items, 
        		  new DialogInterface.OnClickListener() 
        		  {
        			public void onClick(DialogInterface dialog, int which) 
        			{
        				switch(which)
        				{
        					case 0:
        						CopyAll();
        						break;
        				}//end switch
        			}//end onClick
        		  })
        .show();
    }//end popClipfunc
    
	void CopyAll()
	{
		copyToClipboard(mETMessage.getText().toString());
	}

	void copyToClipboard(String _msg)
	{
		// Empty text leaves the clipboard untouched instead of overwriting it with nothing.
		if(_msg.length() > 0)
		{
			mClipboard.setText(_msg); 
		}//end if
	}//end copyToClipboard
    
    /**
     * For mJIDs "a@x,b@x", this gives mToTag "a@x:NameA;b@x:NameB" and mNames "NameA,NameB";
     * separators go before every entry except the first. An empty string still splits into one
     * empty element, so the loop runs once.
     */
    void GetToTag()
    {
		String[] _t = mJIDs.split(",");

		for(int x=0; x<_t.length; x++)
		{
	        //message_to_field
			if( x != 0 )
			{
				mToTag += ";";
				mNames += ",";
			}
			
			mToTag += _t[x];
			mToTag += ":";
			mToTag += UCService.GetPersonName(_t[x]);
			
			mNames += UCService.GetPersonName(_t[x]);
		}//end for
    }//end GetToTag
    
    
    public void onClick(View v) 
    {
    	switch( v.getId() )
    	{
    		case R.id.lo_memo_bt_send:
    			OnClickSend();
    			break;
    	}//end switch
	}

  	/** mReceiver:Broadcast Intent receiver **/ 
  	final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{ 
	  	@Override 
	  	public void onReceive(Context context, Intent intent) 
	  	{ 
	  		// Both actions registered in onResume are treated alike and shown with RecvPushToast.
	  		if (intent.getAction().equals("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE")) 
	  		{ 
	  			RecvPushToast(intent.getStringExtra("message"));
	  		} 
	  		else if (intent.getAction().equals("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE")) 
	  		{ 
	  			RecvPushToast(intent.getStringExtra("message"));
	  		}
	  	} 
	};
    
    void OnClickSend()
    {
    	// Date and text are captured at click time, and the handler reuses them on success.
    	// Another click overwrites them.
    	mDate   = System.currentTimeMillis();
   		mContent = mETMessage.getText().toString();
   		
		UCService.XMPP_SendMemoMessage("memo", mToTag, "N", "N", mContent, Long.toString(mDate));
		// The non-cancelable spinner stays up until the handler receives SEND_SUCCESS or
		// SEND_FAILED.
		mSearchProgressDlg.show();
    }//end OnClickSend
    
	@Override
	protected void onDestroy() 
	{
		UCService.mlo_memo = null;
		
		super.onDestroy();
	}
	
	/**
	 * On failure, the error code travels in arg1 and the text in obj for the handler's toast.
	 */
	void Result_SendMemo(boolean _bsuccess, int _errorcode, String _result)
	{
		if (_bsuccess)
		{
			handler.sendMessage(Message.obtain(handler, SEND_SUCCESS));
		}//end if
		else
		{
			handler.sendMessage(Message.obtain(handler, SEND_FAILED, _errorcode, 0, _result));
		}//end else if
	}//end Result_SendMemo
	
	Handler handler = new Handler()  //for showing the messages
	{
	    @Override
		public void handleMessage(Message msg)
	    {
	        switch (msg.what) 
	        {
			    case SEND_SUCCESS:
			    	// The memo is stored with sender "me" and the same names, JIDs, content and
			    	// date that were sent, before the activity finishes.
			    	UCService.mMemoMgr.InsertMemo(mSubject, mStorage.getJID(), "me", mNames, mJIDs, "N", "N", mContent, mDate);
			    	Toast.makeText(lo_memo.this, getResources().getString(R.string.tong_msg66), Toast.LENGTH_SHORT).show();
			    	mSearchProgressDlg.cancel();
			    	
			    	finish();
			    	break;
			    case SEND_FAILED:
			    	// Shows, for example, "<failure text> (3):reason" using arg1 and obj from
			    	// Result_SendMemo.
			    	Toast.makeText(lo_memo.this, 
			    				   getResources().getString(R.string.tong_msg75) + " (" + msg.arg1 + "):" + (String)msg.obj,  
			    				   Toast.LENGTH_SHORT).show();
			    	mSearchProgressDlg.cancel();
			    	break;
	        }
	    }
	};
	
	/**
	 * The custom layout's two text views are looked up by their tags "name" and "message"; the
	 * title is always the app name.
	 */
	void RecvPushToast(String _message)
	{
	    Toast toast = new Toast(this);

	    View view = View.inflate(this, R.layout.custom_c2dm_toast, null);
	    
	    TextView tv_name    = (TextView)view.findViewWithTag("name");
	    TextView tv_message = (TextView)view.findViewWithTag("message");
	    
	    tv_message.setText(_message);
	    tv_name.setText(getResources().getString(R.string.app_name));
	    
	    toast.setView(view);
	    toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, -100);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.show();
	}
	
	@Override 
	protected void onPause() 
	{ 
		// mbRunning is true only between onResume and onPause.
		UCService.mbRunning = false;
		
		// Unregistering here pairs with the registration in onResume, so the receiver is active
		// only while the activity is in the foreground and each unregister has a matching
		// register.
		unregisterReceiver(mReceiver); 
		super.onPause(); 
	} 
		
	@Override 
	protected void onResume() 
	{ 
		UCService.mbRunning = true;
		
	    // register mReceiver
	    IntentFilter intentfilter= new IntentFilter( "com.sydedex.smartie.im.action.IN_CHAT_MESSAGE" );
	    intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
	    registerReceiver( mReceiver, intentfilter );

		super.onResume(); 
	}
}
