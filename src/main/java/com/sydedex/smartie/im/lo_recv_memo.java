/*
 * Shows one received memo or notice passed in the launching intent's extras, and lets the user
 * copy its text, follow its links or reply to the sender. onCreate reads the sender, date, content
 * and notice flag, then picks one of three layouts. A JavaScript-enabled WebView is used for HTML
 * notices when UCService.mbWebAnnouncement is set and the content starts with "<span/>". Other
 * notices get a plain text box with no reply button, and ordinary memos get a text box plus a
 * reply button that opens lo_memo. Result_SendMemo posts send outcomes to a Handler that shows
 * toasts, and while the activity is resumed a broadcast receiver shows a custom toast for incoming
 * chat and memo messages.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class lo_recv_memo extends Activity implements OnClickListener
{
    String        mToTag       = "";
    String        mName        = "";
    /**
     * Set from the "notice" extra; chooses between the notice layouts and the ordinary memo layout
     * with a reply button.
     */
    boolean       mbNotice     = false;
    String        mSubject     = "memo";
    String        mContent     = "";
    long          mDate        = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lo_recv_memo);
        
        // Kept in a field so copyToClipboard can write the memo text after a long press.
        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        
        mStorage.init(this);
        
        // The launching intent must carry extras, because getString on a null bundle would throw
        // here.
        Bundle b = this.getIntent().getExtras();
        mJID     = b.getString ("sender_jid");
        mName    = b.getString ("sender_name");
        mDate    = b.getLong   ("recv_date");
        mContent = b.getString ("recv_message");
        mbNotice = b.getBoolean("notice");
        
        mETMessage = (EditText)findViewById(R.id.lo_recv_memo_et_message);
        
        // Returning true marks the long press as handled, so only the copy menu opens for it.
        mETMessage.setOnLongClickListener(new OnLongClickListener() {
            /* (non-Javadoc)
             * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
             */
            public boolean onLongClick(View v) {
                popClipfunc();
                
                return true;
            }
        });
        
        String strColor = "#636363";
        SpannableStringBuilder sp = new SpannableStringBuilder("From. " + mName);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor(strColor)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.lo_recv_memo_tv_tolist)).append(sp);
        Button bt_send = (Button)findViewById(R.id.lo_recv_memo_bt_return);
        
        mWebView = (WebView)findViewById(R.id.lo_recv_memo_webview);
        
        // Example: a notice whose content is "<span/><b>Hi</b>" is rendered as HTML when the web
        // flag is on; with the flag off, the same content appears as raw markup in the text box.
        if( mbNotice ){
        	if( UCService.mbWebAnnouncement ){
        		if( mContent.startsWith("<span/>") ){
        			((TextView)findViewById(R.id.lo_recv_memo_tv_title)).setText(this.getResources().getString(R.string.notify));
        			
        			// INVISIBLE keeps the button's space in the layout, while the GONE used in the
        			// other notice branches removes it.
        			bt_send.setVisibility(View.INVISIBLE);
        			
            		mETMessage.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    
                    mWebView.getSettings().setJavaScriptEnabled(true);
        	        
                    // The meta tag tells the WebView to read the encoded bytes as UTF-8.
                    String _u = "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>" + mContent;

                    // Taps on links inside the notice go to CustomWebViewClient instead of loading
                    // in this view.
                    mWebView.setWebViewClient(new CustomWebViewClient());

                    // Base64, so that a '#' or '%' in the HTML (a colour code) stays part of the page.
                    mWebView.loadData(Base64.encodeToString(_u.getBytes(), Base64.NO_WRAP), "text/html", "base64");
            	} else {
            		mETMessage.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
            		mETMessage.setText(mContent);
                	((TextView)findViewById(R.id.lo_recv_memo_tv_title)).setText(this.getResources().getString(R.string.notify));
                    
                	bt_send.setVisibility(View.GONE);
            	}
        	} else {
        		mETMessage.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
        		mETMessage.setText(mContent);
            	((TextView)findViewById(R.id.lo_recv_memo_tv_title)).setText(this.getResources().getString(R.string.notify));
            	
        		bt_send.setVisibility(View.GONE);
        	}
        } else {
    		mETMessage.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
    		mETMessage.setText(mContent);
        	((TextView)findViewById(R.id.lo_recv_memo_tv_title)).setText(this.getResources().getString(R.string.tong_recv_memo));
        	
        	bt_send.setVisibility(View.VISIBLE);
        	bt_send.setOnClickListener(this);
    	}
        // mReceiver is registered in onResume, which always follows.
    }
    
    ClipboardManager mClipboard;
    
    void popClipfunc(){

        // Item index 0 copies the whole text; any other index of the array does nothing.
        new AlertDialog.Builder(this)
        	.setItems(R.array.read_only_clipboard_items,
                new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            /* User clicked so do some stuff */
			            switch(which){
			              case 0: CopyAll();   break;
	            		}
	            	}
            	}
            )
            .show();
    }
    
    void SelectAll(){
    }
    
    void CopyAll(){
    	copyToClipboard(mETMessage.getText().toString());
    }
    
    void copyToClipboard(String _msg){
    	// Empty text is skipped, so the clipboard keeps whatever it held before.
    	if(_msg.length()>0){
    		mClipboard.setText(_msg);
    	}
    }
    
    public static int getBitmapOfWidth( String fileName ){
		int width = 0;
		try{
				// inJustDecodeBounds makes decodeFile read only the image header, so no pixel
				// memory is allocated; any exception leaves the width at 0.
				android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				android.graphics.BitmapFactory.decodeFile(fileName, options);
				width = options.outWidth;
		} catch( Exception e ){}
		return width;
	}
    
    WebView   mWebView;
    EditText  mETMessage;
    GlobalStorage mStorage = new GlobalStorage();
    String    mJID;

    @Override
    public void onClick(View v)
    {    
        // Only the reply button is handled here.
        switch(v.getId()){
            case R.id.lo_recv_memo_bt_return:{
            	OnClickSend();
                break;
            }
        }
    }
    
    private class CustomWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if( url.startsWith("http://") || url.startsWith("https://") ){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else if( url.startsWith("mailto:") ){
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(i);
			} else if( url.startsWith("sms:") ){
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(i);
			} else if( url.startsWith("tel:") ){
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(i);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://" + url));
				startActivity(i);
			}
	        return true;
		}
    }
    
    void OnClickSend(){
    	Intent intent = new Intent(this, lo_memo.class);
        
		// The recipient is the sender with its "/Smack" suffix removed, so "name/Smack" becomes
		// "name"; the empty message starts a blank reply.
		intent.putExtra("checklist", mJID.replace("/Smack", ""));
		intent.putExtra("message","");
		startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared static UCService.mlo_memo when this screen is destroyed.
        UCService.mlo_memo = null;
        super.onDestroy();
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // / resultActivity
    // ///////////////////////////////////////////////////////////////////////////// 
    static public final int SEND_SUCCESS             = 0;
    static public final int SEND_FAILED              = 1;

    /**
     * Send results go through handler, so the toast and finish run on the main thread where the
     * handler field was created. A failure carries its error code in arg1 and its text in obj.
     */
    void Result_SendMemo(boolean _bsuccess, int _errorcode, String _result) {
        if(_bsuccess){
        	handler.sendMessage(Message.obtain(handler, SEND_SUCCESS));
        }
        else{
        	handler.sendMessage(Message.obtain(handler, SEND_FAILED, _errorcode, 0, _result));
        }
    }
    
    /** * Handler object **/
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
	            case SEND_SUCCESS:{
                    Toast.makeText(lo_recv_memo.this, getResources()
                        .getString(R.string.tong_msg71), Toast.LENGTH_SHORT)
                        .show();
                    // A successful send closes this screen.
                    finish();        
                    break;
            	}
            	case SEND_FAILED:{
                    // Example: error code 3 with result "timeout" shows the failure string
                    // followed by " (3):timeout"; the screen stays open so the user can retry.
                    Toast.makeText(lo_recv_memo.this, getResources()
                        .getString(R.string.tong_msg75) + " (" + msg.arg1 + "):" + (String) msg.obj, Toast.LENGTH_SHORT)
                        .show();        
                    
                    break;
            	}
        	}
        };
    };
    
    // /////////////////////////////////////////////////////////////////////////////
    // / view an c2dm toast
    // ///////////////////////////////////////////////////////////////////////////// 
    void RecvPushToast(String _message){
	    // The custom layout's text views are found by their tags, and the toast is placed 100
	    // pixels above the centre of the screen.
	    Toast toast = new Toast(this);
	    View view = View.inflate(this, R.layout.custom_c2dm_toast, null);
	    
	    TextView tv_name = (TextView)view.findViewWithTag("name");
	    TextView tv_message = (TextView)view.findViewWithTag("message");
	    
	    tv_message.setText(_message);
	    tv_name.setText(this.getResources().getString(R.string.app_name));
	    
	    toast.setView(view);
	    
	    toast.setGravity(Gravity.CENTER, 0, -100);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.show();
    }
    
    /**
     * Both actions show the same toast, using the broadcast's "message" extra.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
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
    
    @Override 
    protected void onPause() { 
        // Unregistering here pairs with the registration in onResume, so the receiver is only
        // active while this screen is in front.
        UCService.mbRunning = false;
        unregisterReceiver(mReceiver);
        super.onPause(); 
    } 
    
    @Override 
    protected void onResume() {
        // The flag stays true while this screen is in front and is reset in onPause.
        UCService.mbRunning = true;
        IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE");
        intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
        registerReceiver(mReceiver, intentfilter);
        super.onResume(); 
    }
    
}
