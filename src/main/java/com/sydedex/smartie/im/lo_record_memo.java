/*
 * Lists memos in three views (all, received only, sent only), selected by a radio group. Each
 * reload, from onResume or from a REFRESH_DATA message, fetches all memos into mMemoList through
 * UCService.mMemoMgr. GetSendRecvMemoList then splits them by sender and SetAdapterData attaches
 * the adapter chosen by mSearchType. A tap or the popup's view button marks a memo read and opens
 * either the received-memo screen or the compose screen prefilled from the memo. The activity
 * registers itself in UCService.mlo_record_memo and sets UCService.mbRunning while it is in the
 * foreground.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class lo_record_memo extends Activity{
	
	public static final int REFRESH_DATA = 0;

	long mBackKeyCheck = 0;
	RadioGroup mRadioGroup;
	CustomizeDialog_RecordMemo_Popup mMemoPopup;
	
	/**
	 * Each adapter is bound to one fixed list, so switching views swaps adapters instead of
	 * refilling a single list.
	 */
	memo_item_adapter mAdapterAll;
	memo_item_adapter mAdapterSend;
	memo_item_adapter mAdapterRecv;
	
	ArrayList<memo_item> mMemoList = new ArrayList<memo_item>();
	/**
	 * Both lists are rebuilt from mMemoList and are cleared rather than replaced, because the
	 * adapters hold these exact instances.
	 */
	ArrayList<memo_item> mrecvMemoList = new ArrayList<memo_item>();
	ArrayList<memo_item> msendMemoList = new ArrayList<memo_item>();
	
	ListView mListView = null;
	
	int mSearchType = 0; // 0 - all, 1 - recvonly, 2 - sendonly
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_record_memo);
		UCService.mlo_record_memo = this;
		mMemoPopup =  new CustomizeDialog_RecordMemo_Popup(getParent(), R.style.Transparency_dialog);
		mMemoPopup.getWindow().setGravity(Gravity.BOTTOM);
		
		mAdapterAll = new memo_item_adapter(this, R.layout.row_memo,mMemoList);
		mAdapterSend = new memo_item_adapter(this, R.layout.row_memo,msendMemoList);
		mAdapterRecv = new memo_item_adapter(this, R.layout.row_memo,mrecvMemoList);
		
		mListView = (ListView)findViewById(R.id.lo_record_memo_listview);
		
		// Setting for RadioButton
		mRadioGroup = (RadioGroup) findViewById(R.id.record_memo_rg_searchtype);
		// mSearchType is used as a child index, so values 0 to 2 must match the group's button
		// order: all, received, sent.
		RadioButton rb = (RadioButton) mRadioGroup.getChildAt(mSearchType);
		rb.setChecked(true);
		
		SetListView();
		
		// The listener is registered after the initial setChecked, so that call does not fire it;
		// the first adapter is attached later by SetAdapterData in onResume.
		mRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {  

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(group == mRadioGroup){
					switch(checkedId){
						case R.id.record_memo_rb_all:
							mSearchType = 0;
							mListView.setAdapter(mAdapterAll);
							break;
						case R.id.record_memo_rb_recv:
							mSearchType = 1;
							mListView.setAdapter(mAdapterRecv);
							
							break;
						case R.id.record_memo_rb_send:
							mSearchType = 2;
							mListView.setAdapter(mAdapterSend);
							break;
					}
				}
			}
        });  
		
	}
	
	void SetListView(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				memo_item mi = (memo_item)parent.getAdapter().getItem(position);
				UCService.mMemoMgr.UpdateReadData(mi.mJid, Long.toString(mi.mDate));
				mi.mRead = 1;
				// A sender name of exactly "me" marks a memo the user sent; any other name is
				// treated as received, and mName must not be null.
				if(!mi.mName.equals("me")){
					OnItemClick_RecvMemo(mi);
				}else{
					OnItemClick_SendMemo(mi);
				}
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				memo_item mi = (memo_item)parent.getAdapter().getItem(position);
				ShowMemoPopup(mi);
				return true;
			}
		});
	}
	
	void ShowMemoPopup(memo_item _item){
		mMemoPopup.SetMemoInfo(_item);
		mMemoPopup.show();
	}
	
	void OnItemClick_RecvMemo(memo_item _mi){
		Intent intent = new Intent(this, lo_recv_memo.class);
		intent.putExtra("notice", false);
		intent.putExtra("sender_jid", _mi.mJid + "@" + UCService.mConnection.getServiceName());
		intent.putExtra("sender_name", _mi.mName);
		intent.putExtra("recv_date", _mi.mDate);
		intent.putExtra("recv_message", _mi.mContent);
		
		startActivity(intent);
		
	}
	
	void OnItemClick_SendMemo(memo_item _mi){
		Intent intent = new Intent(this, lo_memo.class);
		// The memo's receivers are passed as "checklist", so the compose screen reopens with the
		// same recipients and text.
		intent.putExtra("checklist", _mi.mReceiver);
		intent.putExtra("message", _mi.mContent);
		
		startActivity(intent);
	}
	
	/**
	 * Partitions mMemoList in its original order so that each memo lands in exactly one list; for
	 * example [sent by "me", from another user] yields a send list of one and a receive list of
	 * one. The lists share the same item objects, so marking one read shows in the "all" view too.
	 */
	void GetSendRecvMemoList(){
		mrecvMemoList.clear();
		msendMemoList.clear();
		for(memo_item mi : mMemoList){
			if(mi.mName.equals("me")){
				msendMemoList.add(mi);
			}else{
				mrecvMemoList.add(mi);
			}
		}
	
	}
	
	/**
	 * Reattaching the adapter also forces the ListView to redraw after a reload; a value outside 0
	 * to 2 leaves the current adapter in place.
	 */
	void SetAdapterData(){
		switch(mSearchType){
			case 0:
				mListView.setAdapter(mAdapterAll);
				break;
			case 1:
				mListView.setAdapter(mAdapterRecv);
				break;
			case 2:
				mListView.setAdapter(mAdapterSend);
				break;
		}
	}

	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
    		
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	void UpdateMessageData(){
		handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
	}
	
    /**
     * Bound to the main thread's Looper at construction, so the reload runs on the UI thread after
     * the delete click returns.
     */
    Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
    			case REFRESH_DATA:
    				UCService.mMemoMgr.GetMemoData(mMemoList);
    	    		GetSendRecvMemoList();
    	    		SetAdapterData();
    				break;
    			
    		}
    	}
    };
	
	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		UCService.mlo_record_memo = this;
		// The order matters: fetch all memos, split them, then attach the adapter, so the view
		// never shows stale sub-lists.
		UCService.mMemoMgr.GetMemoData(mMemoList);
		GetSendRecvMemoList();
		SetAdapterData();
		super.onResume();
	}

	@Override
	protected void onPause() {
		UCService.mbRunning = false;
		UCService.mlo_record_memo = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The popup is only hidden after use; its window goes with this screen.
		mMemoPopup.dismiss();
		super.onDestroy();
	}
	/**
	 * Inner class so its buttons can call the outer handlers; mItem must be set through
	 * SetMemoInfo before show().
	 */
	public class CustomizeDialog_RecordMemo_Popup extends Dialog implements View.OnClickListener {

		memo_item mItem;
	      
	    public CustomizeDialog_RecordMemo_Popup(Context context, int theme) {
	    	super(context, theme);
	        this.setContentView(R.layout.dialog_record_memo_popup);
	          
	        findViewById(R.id.record_memo_popup_view).setOnClickListener(this); 
	        findViewById(R.id.record_memo_popup_delete).setOnClickListener(this);
	    }
		  
	    @Override
	    public void onClick(View v) {
	    	switch(v.getId()){
	        case R.id.record_memo_popup_view:
	            OnPopupClickViewMemo(mItem);
	            // hide() keeps the dialog for reuse on the next long press.
	            mMemoPopup.hide();
	        	break;
	        case R.id.record_memo_popup_delete:
	        	OnPopupClickDeleteMemo(mItem);
	        	mMemoPopup.hide();
	        	break;
	    	}
	    }
	    
	    void SetMemoInfo(memo_item _item){
	    	mItem = _item;
	    }
	}
	void OnPopupClickViewMemo(memo_item _item){
		
		UCService.mMemoMgr.UpdateReadData(_item.mJid, Long.toString(_item.mDate));
		_item.mRead = 1;
		
		// Routes the memo the same way as a tap: "me" goes to the compose screen, any other sender
		// to the received-memo screen.
		if(!_item.mName.equals("me")){
			OnItemClick_RecvMemo(_item);
		}else{
			OnItemClick_SendMemo(_item);
		}
	}
	void OnPopupClickDeleteMemo(memo_item _item){
		UCService.mMemoMgr.DeleteMemoData(_item.mJid, Long.toString(_item.mDate));
		// The reload is queued before the count update, so it runs after this method returns.
		UpdateMessageData();
		
		// Only deleting an unread memo changes the unread total, so only that case calls the
		// service's count update.
		if(_item.mRead == 0){
			UCService.SetNewMessageCount();
		}
	}
	
}
