/*
 * Lists announcement memos and lets the user open or delete them. onResume and the Handler's
 * REFRESH_DATA message both fill mMemoList through UCService.mMemoMgr and then reattach the single
 * adapter. A tap marks the memo read and opens lo_recv_memo with "notice" set to true; a long
 * press opens a bottom popup whose buttons act on the stored item. The activity publishes itself
 * in UCService.mlo_record_announcements and sets UCService.mbRunning while it is in the
 * foreground, and clears both in onPause.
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

import java.util.ArrayList;

public class lo_record_announcements extends Activity {
	
	/**
	 * The only Message.what value the handler acts on; it requests a reload of the list.
	 */
	public static final int REFRESH_DATA = 0;
	
	long mBackKeyCheck = 0;
	ListView mLV_Main;
	
	announcementsAdapter mAdapter = null;
	/**
	 * The adapter is built on this exact list object, so the field must not be reassigned; reloads
	 * pass this same instance to GetAnnouncementsData.
	 */
	ArrayList<memo_item> mMemoList = new ArrayList<memo_item>();
	CustomizeDialog_RecordMemo_Popup mMemoPopup;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_record_announcements);
		UCService.mlo_record_announcements = this;
		
		// The dialog is given the parent activity's context, so this screen is expected to run
		// embedded in another activity; getParent() returns null for a top-level activity.
		// Gravity.BOTTOM docks the popup at the bottom of the screen.
		mMemoPopup =  new CustomizeDialog_RecordMemo_Popup(getParent(), R.style.Transparency_dialog);
		mMemoPopup.getWindow().setGravity(Gravity.BOTTOM);
		
		mAdapter = new announcementsAdapter(this, R.layout.row_announcements,mMemoList);
		mLV_Main = (ListView)findViewById(R.id.lo_record_announcement_listview);
		mLV_Main.setAdapter(mAdapter);
		
		
		// Only listeners are attached here; the list stays empty until onResume loads data.
		SetListView();
	}
	
	void ShowMemoPopup(memo_item _item){
		// The item is stored before show() so that both popup buttons act on the row that was last
		// long-pressed.
		mMemoPopup.SetMemoInfo(_item);
		mMemoPopup.show();
	}
	
	void SetListView(){
		mLV_Main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				memo_item mi = (memo_item)parent.getAdapter().getItem(position);
				// The read flag is written both to the store, keyed by jid and the date as a
				// decimal string, and to the in-memory item, so the row and a later unread check
				// in delete see the new state without a reload.
				UCService.mMemoMgr.UpdateReadData(mi.mJid, Long.toString(mi.mDate));
				mi.mRead = 1;
				OnItemClick_RecvMemo(mi);
			}
		});
		
		mLV_Main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				memo_item mi = (memo_item)parent.getAdapter().getItem(position);
				ShowMemoPopup(mi);
				// Returning true consumes the long press, so the item-click listener does not also
				// fire.
				return true;
			}
		});
	}
	
	void OnItemClick_RecvMemo(memo_item _mi){
		Intent intent = new Intent(this, lo_recv_memo.class);
		intent.putExtra("notice", true);
		intent.putExtra("sender_jid", _mi.mJid + "@" + UCService.mConnection.getServiceName());
		intent.putExtra("sender_name", _mi.mName);
		intent.putExtra("recv_date", _mi.mDate);
		intent.putExtra("recv_message", _mi.mContent);
		
		startActivity(intent);
		
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back opens the home screen instead of finishing, so this activity stays in its task;
        // returning true suppresses the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onPause() {
		UCService.mbRunning = false;
		UCService.mlo_record_announcements = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The popup is only hidden after use; its window goes with this screen.
		mMemoPopup.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		UCService.mlo_record_announcements = this;
		
		// Each return to the screen reloads the list, and setting the same adapter again makes the
		// ListView rebuild its rows from the updated list.
		UCService.mMemoMgr.GetAnnouncementsData(mMemoList);
		mLV_Main.setAdapter(mAdapter);
		super.onResume();
	}
	
	/**
	 * Inner (non-static) class, so its buttons can call the outer activity's handlers and reach
	 * mMemoPopup; SetMemoInfo must run before show().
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
	            // hide() rather than dismiss() keeps the dialog for reuse on the next long press.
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
		
		OnItemClick_RecvMemo(_item);
	}
	void OnPopupClickDeleteMemo(memo_item _item){
		UCService.mMemoMgr.DeleteMemoData(_item.mJid, Long.toString(_item.mDate));
		// The reload goes through the handler, so it runs on the main thread after the click
		// handling returns.
		UpdateMessageData();
		
		// Only an unread memo triggers the service's new-message count update, because deleting a
		// memo that was already read leaves the unread total as it was.
		if(_item.mRead == 0){
			UCService.SetNewMessageCount();
		}
	}
	
	void UpdateMessageData(){
		handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
	}
	
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main thread's Looper and its reloads touch views safely.
     */
    Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
    			case REFRESH_DATA:
    				UCService.mMemoMgr.GetAnnouncementsData(mMemoList);
    				mLV_Main.setAdapter(mAdapter);
    				break;
    			
    		}
    	}
    };
}
