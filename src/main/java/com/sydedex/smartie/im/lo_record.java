/*
 * Tab screen that hosts the message, memo and announcements lists as child activities of one
 * TabHost. While building each tab it stores that tab's "newcount" TextView in a static UCService
 * field and fills it with the current count, and onDestroy clears those fields again. onTabChanged
 * keeps the selected tab's label white and turns the previously selected one grey, tracking the
 * last selection in mPreSelectView.
 */
package com.sydedex.smartie.im;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class lo_record extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {
	
    /**
     * Targets for the tab contents; InitTab adds tabs only for message, memo and announcements.
     */
    Intent mIntent_call = null;
    Intent mIntent_message = null;
    Intent mIntent_memo = null;
    Intent mIntent_announcements = null;

    
    TabHost mTabHost = null ;
    /**
     * Indicator view of the last selected tab, so onTabChanged can grey its label when another tab
     * is chosen.
     */
    View mPreSelectView = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lo_record);
		
		InitTab();
	}

	@SuppressLint("NewApi")
	void InitTab()
	{
		// Each indicator is inflated from tabicon_record and found by the "icon", "name" and
		// "newcount" tags; any exception stops tab setup silently, possibly after only some tabs
		// were added.
		try
		{
			mTabHost = getTabHost();
			mTabHost.setBackgroundColor(Color.WHITE);
			
			
			mIntent_call = new Intent().setClass(this, lo_record_call.class);
			mIntent_message = new Intent().setClass(this, lo_record_message.class);
			mIntent_memo = new Intent().setClass(this, lo_record_memo.class);
			mIntent_announcements = new Intent().setClass(this, lo_record_announcements.class);
			
			LayoutInflater inflater = LayoutInflater.from(this); 
			
	////////////////////////////////////////////////////////////////////////////////		
			View indicator= inflater.inflate(R.layout.tabicon_record, null);  
			((ImageView)indicator.findViewWithTag("icon")).setImageResource( R.drawable.record_tab_button_message ); 
			((TextView)indicator.findViewWithTag("name")).setText(  getResources().getString(R.string.message)  );
			mPreSelectView = indicator;
			
		    ((TextView)indicator.findViewWithTag("name")).setTextColor(Color.parseColor("#ffffff"));
		    // The count view is stored in UCService as well as shown, making it reachable from
		    // outside this activity until onDestroy clears it.
		    UCService.mTVCountMessage = (TextView)indicator.findViewWithTag("newcount");
		    UCService.mTVCountMessage.setText(UCService.mNewMessageCount);
		   
			mTabHost.addTab(
					mTabHost.newTabSpec("tab_record_chat").setIndicator(indicator)
					.setContent(mIntent_message));
	////////////////////////////////////////////////////////////////////////////////		
			indicator = inflater.inflate(R.layout.tabicon_record, null);  
			((ImageView)indicator.findViewWithTag("icon")).setImageResource( R.drawable.record_tab_button_memo ); 
			((TextView)indicator.findViewWithTag("name")).setText(  getResources().getString(R.string.memo)  );
			UCService.mTVCountMemo = (TextView)indicator.findViewWithTag("newcount");
			UCService.mTVCountMemo.setText(UCService.mNewMemoCount);
		    
			mTabHost.addTab(
					mTabHost.newTabSpec("tab_record_memo").setIndicator(indicator)
					.setContent(mIntent_memo));
			
	////////////////////////////////////////////////////////////////////////////////		
			indicator = inflater.inflate(R.layout.tabicon_record, null);  
			((ImageView)indicator.findViewWithTag("icon")).setImageResource( R.drawable.record_tab_button_announcements ); 
			((TextView)indicator.findViewWithTag("name")).setText(  getResources().getString(R.string.notify)  );
			UCService.mTVCountAnnouncements = (TextView)indicator.findViewWithTag("newcount");
			UCService.mTVCountAnnouncements.setText(UCService.mNewAnnouncementCount);
		    
			mTabHost.addTab(
					mTabHost.newTabSpec("tab_record_notice").setIndicator(indicator)
					.setContent(mIntent_announcements));
			
			
	////////////////////////////////////////////////////////////////////////////////		
			mTabHost.setOnTabChangedListener(this);
			
			// Selects the message tab, and mPreSelectView is then set to its indicator so the
			// first tab change greys the right label.
			mTabHost.setCurrentTab(0);
	////////////////////////////////////////////////////////////////////////////////		
			mPreSelectView = mTabHost.getCurrentTabView();
		}
		catch(Exception e)
		{
		
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// previous tab label grey, current tab label white
		if(mPreSelectView!=null)
		{		
			TextView  ptv = ((TextView)mPreSelectView.findViewWithTag("name"));
			ptv.setTextColor(Color.parseColor("#929292"));
				
		}
		
		View cv = mTabHost.getCurrentTabView();
		TextView tv = ((TextView)cv.findViewWithTag("name"));
		tv.setTextColor(Color.parseColor("#ffffff"));
		mPreSelectView = cv;	
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		//State is 'resume' ; it is now visible and active	
		UCService.mbRunning = true;	
		// Sets the shared running flag and calls SetNewMessageCount each time the screen returns
		// to the foreground.
		UCService.SetNewMessageCount();
		super.onResume();
	}
	
	
	/**
	 * Clears the static count views so UCService keeps no reference to views of this destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		UCService.mTVCountAnnouncements = null;
		UCService.mTVCountMemo = null;
		UCService.mTVCountMessage = null;
		
		
		super.onDestroy();
	}
}
