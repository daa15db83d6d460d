/*
 * An Android activity that lets the user pick organization members, either by browsing departments
 * or by searching names, and returns the picks to its caller. Each request goes through SearchOrg,
 * which arms a 10-second timeout, connects a separate XMPP connection on a worker thread and sends
 * an orglistPacket with ID "list1". The reply is parsed in IQPacketListener_list according to the
 * numeric search type kept in mStorage, then handed to UCService.SetSearchResult on the UI thread
 * before the adapters refresh. Separately, mSearchType decides how the breadcrumb list mHistroy
 * changes once the connection succeeds. The Add button returns the checked people as a "members"
 * extra.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.orglistPacket;

public class lo_search_member extends Activity{
	/**
	 * Message codes for handler; the worker thread, the timer task and the packet listener send
	 * these so that dialog and list updates run on the thread that created the handler.
	 */
	public final static int UPDATEDATA = 4;
	public final static int SHOW_SEARCH_PROGRESS = 6;
	public final static int HIDE_SEARCH_PROGRESS = 7;
	public final static int XMPP_SEARCH_CONNECT_OK = 1;
	public final static int XMPP_SEARCH_CONNECT_FAILED = 2;
	public final static int ERROR_SEARCH = 5;
	/**
	 * Values for mSearchType, which only decide how OrgSearchConnectOK edits the breadcrumb; how a
	 * reply is parsed depends instead on the number stored through mStorage.setSearchType.
	 */
	public final static int SEARCH_TYPE_NONE = 0;
	public final static int SEARCH_TYPE_GROUPEXPAND = 1;
	public final static int SEARCH_TYPE_GROUPSEARCH = 2;
	public final static int SEARCH_TYPE_BACKKEYDOWN = 3;
	
	/**
	 * Breadcrumb of department names drilled into; the last entry is the department on screen, and
	 * an empty list means the top-level search view is showing.
	 */
	ArrayList<String> mHistroy = new ArrayList<String>();
	person_group_adapter mAdapter;
	search_person_adapter mSearchAdapter;
	/**
	 * Must be initialised in onCreate before any search, since the requests read the account from
	 * it and the reply parser reads the search type from it.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	/**
	 * Department requested by a group expand or by the back key; the group-expand case appends it
	 * to the breadcrumb once connected.
	 */
	String mResearch_name = "";
	long mBackKeyCheck = 0;
	/**
	 * Created lazily by the first SearchOrg and reused afterwards; each search connects it and
	 * each reply or timeout disconnects it.
	 */
	Connection mConnection = null;
	int mSearchType = SEARCH_TYPE_NONE;
	int mSearchGroupExpand_GroupPosition = 0;
	String mSearchGroup_Name = "";
	/**
	 * Non-null while a search is waiting; StopSearchTimer sets it back to null, and the timeout
	 * task checks it before reporting failure.
	 */
	Timer mSearchTimer = null;
	/**
	 * JIDs already in the caller's list, with any "/resource" part removed; matching people are
	 * left out of every result.
	 */
	HashMap<String, Boolean> mExistMembers = new HashMap<String, Boolean>();
	
	ListView mSearchListView;
	Button mAddButton;
	ProgressDialog mSearchProgressDlg;
	ExpandableListView mListView;
	EditText met_Search;
	
	/**
	 * Runs on the UI thread; every branch except SHOW_SEARCH_PROGRESS dismisses the spinner.
	 */
	Handler handler = new Handler() {   
		   public void handleMessage(Message msg) {   
		      switch (msg.what) 
		   	  {
		   	  case XMPP_SEARCH_CONNECT_OK:
		   		  OrgSearchConnectOK();
		   		  break;
		    
		   	  case XMPP_SEARCH_CONNECT_FAILED:
		   		  // Sent both when connect throws and when the 10-second timeout fires.
		   		  Toast.makeText(lo_search_member.this, getResources().getString(R.string.tong_network_check), Toast.LENGTH_SHORT).show();
		   		  mSearchProgressDlg.cancel();
		   		  break;
		   	  	
		   	  case ERROR_SEARCH:
		   		  mSearchProgressDlg.cancel();
		   		  break;
		   	  	
		   	  case UPDATEDATA:
			   	  mSearchProgressDlg.cancel();
			   	  // Type 2 means a department listing, which fills the expandable list; types 1
			   	  // and 3 fill the flat search list, so an empty result there shows a notice.
			   	  if(mStorage.getSearchType()==2)
		   		  {
		   			mAdapter.notifyDataSetChanged(); 
		   			OpenGroupExp();
		   		  }
		   		  else
		   		  {
		   			mSearchAdapter.notifyDataSetChanged();
		   			if(UCService.mSearchPersons.size()<=0)
		   				customToastShow(getResources().getString(R.string.tong_msg54));
		   		  }
		   		  break;
		   	  case SHOW_SEARCH_PROGRESS:
		   		  mSearchProgressDlg.show();
		   		  break;
		   	  case HIDE_SEARCH_PROGRESS:
		   		  mSearchProgressDlg.cancel();
		   		  break;
		   	  	
		   	 default:
		   		 break;
		   	  }
		   } 
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so chat and memo pushes appear as toasts
	 * only while this screen is in front.
	 */
	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if(action.equals("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE"))
	    	{
	    		String _rv_message = intent.getStringExtra("message");
				RecvPushToast(_rv_message);
	    	} 
	    	else if(action.equals("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE"))
	    	{
	    		String _rv_message = intent.getStringExtra("message");
				RecvPushToast(_rv_message);
	    	}
	    }
	};
	
	
	/**
	 * Runs after the connection succeeds but before the reply arrives. Example: with history [A,
	 * B] the back key requests A, and this drops B to leave [A]; with SEARCH_TYPE_NONE the history
	 * is left alone.
	 */
	void OrgSearchConnectOK()
	{
		switch(mSearchType)
		{
		case SEARCH_TYPE_GROUPEXPAND:
			mHistroy.add(mResearch_name);
			SetPathlayout();
			break;
			
		// Choosing a department from the flat search list switches from the search view to the
		// expandable list with its path bar.
		case SEARCH_TYPE_GROUPSEARCH:
			
			FrameLayout fl = (FrameLayout)findViewById(R.id.search_member_search_type_list_layout);
			fl.setVisibility(View.GONE);
			fl = (FrameLayout)findViewById(R.id.search_member_expandlist_layout);
			fl.setVisibility(View.VISIBLE);
			fl = (FrameLayout)findViewById(R.id.search_member_fl_search);
			fl.setVisibility(View.GONE);
			fl = (FrameLayout)findViewById(R.id.search_member_fl_path);
			fl.setVisibility(View.VISIBLE);
			
			mHistroy.add(mSearchGroup_Name);
			SetPathlayout();
			break;
			
		case SEARCH_TYPE_BACKKEYDOWN:
			// onKeyDown only sets this type when the history holds at least two entries, so one
			// entry always remains.
			mHistroy.remove(mHistroy.size()-1);
			SetPathlayout();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Builds a centred long toast whose view is a single black 15-size TextView; the text is
	 * prefixed with a tab and followed by a newline.
	 */
	public void customToastShow(CharSequence text) {  
		 
 		TextView tv = new TextView(this.getApplicationContext());
  
        tv.setText("\t"+text+"\n");  
        tv.setTextSize(15);  
        tv.setTextColor(Color.BLACK);  
  
        LinearLayout ll = new LinearLayout(this.getApplicationContext());  
        ll.setLayoutParams(new LinearLayout.LayoutParams(  
                LinearLayout.LayoutParams.WRAP_CONTENT,  
                LinearLayout.LayoutParams.WRAP_CONTENT));  
        ll.setGravity(Gravity.CENTER);  
        ll.addView(tv);  
  
        Toast t = Toast.makeText(this.getApplicationContext(), "", Toast.LENGTH_LONG);  
        t.setGravity(Gravity.CENTER, 0, 0);  
        t.setView(ll);  
  
        t.show();  
    }
	
	/**
	 * Expands every group that already holds people and collapses the empty ones, index by index
	 * over UCService.mPGM.mOrggroup.
	 */
	void OpenGroupExp(){
		for(int x=0;x<UCService.mPGM.mOrggroup.size();x++){
			if(UCService.mPGM.mOrggroup.get(x).mList.size()>0){
				mListView.expandGroup(x);
			}else{
				mListView.collapseGroup(x);
			}
		}
	}
	
	/**
	 * The caller must pass a "members" extra. UCService.mlo_searchmember refers to this activity
	 * until onDestroy clears it.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_search_member);
        
      
        mStorage.init(this);
        UCService.mlo_searchmember = this;
        
        Bundle b = this.getIntent().getExtras();
        String _members = b.getString("members");
        SetExistMembers(_members);

        mSearchProgressDlg = new ProgressDialog(this);
        mSearchProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSearchProgressDlg.setMessage(getResources().getString(R.string.tong_msg55));
		// Not cancelable, so the spinner stays until a handler message, the failure path or the
		// timeout dismisses it.
		mSearchProgressDlg.setCancelable(false);
	
        mListView = (ExpandableListView)findViewById(R.id.search_member_main_listview);
        mAdapter = new person_group_adapter(this, UCService.mPGM.mOrggroup);
        mAdapter.bShowCheck = true;
        mListView.setScrollingCacheEnabled(false);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // The flat result list is shared through UCService, so it is emptied before the adapter is
        // attached.
        UCService.mSearchPersons.clear();
        mSearchListView = (ListView)findViewById(R.id.search_member_search_name_view);
        mSearchAdapter = new search_person_adapter(this, R.layout.person_row ,UCService.mSearchPersons);
        mSearchListView.setScrollingCacheEnabled(false);
        mSearchListView.setAdapter(mSearchAdapter);
        
        mListView.setOnChildClickListener(new OnChildClickListener(){
    		@Override
    		public boolean onChildClick(ExpandableListView par, View row, int group,
    				int child, long id) {
    			// Tapping a person opens the detail screen; the "install" extra is false only when
    			// the person's mUASetting is exactly "N".
    			person_group pg = UCService.mPGM.mOrggroup.get(group);
    			person p = pg.mList.get(child);
    			
    			if(p!=null)
    			{
    				Intent intent = new Intent(lo_search_member.this,lo_person_detail.class);
    				intent.putExtra("jid", p.mJID);
    				if(p.mUASetting.equals("N"))
    					intent.putExtra("install", false);
    				else
    					intent.putExtra("install", true);
    				startActivity(intent);
    			}
    			return true;
    			
    		}
    	});
        
        // A department's people are fetched only the first time it is expanded, while its list is
        // still empty; any exception is swallowed, so a failed lookup leaves the group empty.
        mListView.setOnGroupExpandListener(new OnGroupExpandListener(){
        	public void onGroupExpand(int groupPosition) {
        		try{
       				person_group pg = UCService.mPGM.orggroup_GetGroup(groupPosition);
        			if(pg.mList.size()<=0)
        			{
    		   			mSearchType = SEARCH_TYPE_GROUPEXPAND;
	        			mResearch_name = pg.mName;
	        			mStorage.setSearchType(2);
	        			mSearchProgressDlg.show();
	        			SearchOrg(2,mResearch_name);
        			}
           		}
        		catch(Exception e){}
        	}
        });
        
        met_Search = (EditText)findViewById(R.id.search_member_et_search);
        met_Search.setHint(Html.fromHtml("<small>"+getResources().getString(R.string.tong_msg56)+"</small>"));
        // Tapping the field clears both the typed text and the current results.
        met_Search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				met_Search.setText("");
				UCService.mSearchPersons.clear();
				mSearchAdapter.notifyDataSetChanged();
			}
		});
        
        met_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
		    	try{
		    	if(actionId == EditorInfo.IME_ACTION_SEARCH)
		    	{
		    		// 입력이 끝났을 경우 키보드를 숨겨 줍니다.
					
				   	InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	
		    		// Length is measured in EUC-KR bytes, where ASCII takes one byte and an
		    		// encodable Hangul syllable takes two. So "ab" or a single syllable (2 bytes)
		    		// is rejected, while "abc" (3) or two syllables (4) is accepted.
		    		if(v.getText().toString().getBytes("EUC-KR").length<=2)
		    			Toast.makeText(lo_search_member.this, getResources().getString(R.string.tong_msg84), Toast.LENGTH_SHORT).show();
		    		else
		    		{
		    			// Storage type 3 makes the reply parser keep both people and department
		    			// rows in the flat list.
		    			mSearchType = SEARCH_TYPE_NONE;
		    			mStorage.setSearchType(3);
		    			mSearchProgressDlg.show();
		    			SearchOrg(1,v.getText().toString());
		    		}
		       	}
		    	}
		       	catch(Exception e){}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
		
		mSearchListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				person p = (person)parent.getAdapter().getItem(position);
				// Rows whose JID is the literal "group" are department entries built by the reply
				// parser; tapping one drills into that department.
				if(p.mJID.equals("group")==true)// 그룹임
					OnClickGroupSearch(p.mGroupName);
				else{
					Intent intent = new Intent(lo_search_member.this,lo_person_detail.class);
					intent .putExtra("jid", p.mJID);
					if(p.mUASetting.equals("N"))
						intent.putExtra("install", false);
					else
						intent.putExtra("install", true);
					startActivity(intent);
				}
			}
		});
		
		mAddButton = (Button)findViewById(R.id.search_member_bt_navi_detail_group);
		SetAddButton();
		// The screen opens on the top-level department list.
		SearchRootDepartment();
	}
	
	
	/**
	 * Parses "jid[/resource]:name" entries joined by ";". Example: "a@x/phone:Kim;b@x:Lee" stores
	 * keys a@x and b@x. An empty input stores the empty key, which never matches because the
	 * parser checks only non-empty JIDs.
	 */
	void SetExistMembers(String _values){
		String[] tg = _values.split(";");
	    for(String s:tg){
	    	String[] _name = s.split(":");
	    	if(_name[0].indexOf("/")!=-1)
	    		mExistMembers.put(_name[0].substring(0, _name[0].indexOf("/")), true);
	    	else
	    		mExistMembers.put(_name[0], true);
	    }
	}
	
	/**
	 * Joins the breadcrumb with ">", e.g. [A, B, C] gives "A>B>C"; an empty history clears the
	 * label.
	 */
	void SetPathlayout()
	{
		TextView tv = (TextView)findViewById(R.id.search_member_tv_path);
		String path = "";
		for(int x=0;x<mHistroy.size();x++)
		{
			if(x!=0)
				path+=">";
			path+=mHistroy.get(x);
		}
		
		tv.setText(path);
	}
	
	/**
	 * Resets to the top view, then asks for the department heads ("listhead" with an empty name);
	 * storage type 1 makes the reply keep only department rows.
	 */
	void SearchRootDepartment()
	{
		OnClickNaviBackButton();
		mStorage.setSearchType(1);
		mSearchType = SEARCH_TYPE_NONE;
		mSearchProgressDlg.show();
		SearchOrg(0,"");
	}
	
	
	void SetAddButton()
	{
        mAddButton.setOnClickListener(new View.OnClickListener() {   
            public void onClick(View v) {   
            	OnClickAddButton();
            }
        });
	}
	
	/**
	 * A hidden path bar means the flat search view is showing, so the checked people come from
	 * UCService.mSearchPersons; otherwise UCService.mPGM supplies its own checked list.
	 */
	void OnClickAddButton()
	{
		FrameLayout fl = (FrameLayout)findViewById(R.id.search_member_fl_path);
		if(fl.getVisibility()!=View.VISIBLE)
		{
		 	String members = "";
    		boolean bfirst = true;
        	// Builds "jid:name" pairs joined by ";", e.g. two checked people give
        	// "a@x:Kim;b@x:Lee"; with none checked the result is an empty string.
        	for(person p:UCService.mSearchPersons)
        	{
	            if(p.mbCheck==true)
	            {
	            	if(bfirst==false)
	            		members+=";";
	            	else
	            		bfirst=false;
	            	members+=p.mJID;
	            	members+=":";
	            	members+=UCService.GetPersonName(p.mJID);
	            }
        	}
        	Intent intent=new Intent();
            intent.putExtra("members", members);  
            setResult(RESULT_OK,intent);
		}
		else
		{
        	String members = UCService.mPGM.orggroup_GetCheckList();
	        Intent intent=new Intent();
	        intent.putExtra("members", members);  
	        setResult(RESULT_OK,intent);
		}
		// The activity always finishes with RESULT_OK, even when nothing was picked.
		finish();
   		
	}
	
    /**
     * Returns to the top-level search view and clears the breadcrumb, without any network request.
     */
    void OnClickNaviBackButton()
    {
		mHistroy.clear();
		SetPathlayout();
		FrameLayout fl = (FrameLayout)findViewById(R.id.search_member_expandlist_layout);
		fl.setVisibility(View.GONE);
		fl = (FrameLayout)findViewById(R.id.search_member_search_type_list_layout);
		fl.setVisibility(View.VISIBLE);
		fl = (FrameLayout)findViewById(R.id.search_member_fl_search);
		fl.setVisibility(View.VISIBLE);
		fl = (FrameLayout)findViewById(R.id.search_member_fl_path);
		fl.setVisibility(View.GONE);
    }
    
    /**
     * Drills into a department chosen from the flat list; the name joins the breadcrumb only after
     * the connection succeeds.
     */
    void OnClickGroupSearch(String _name)
    {
		mSearchType = SEARCH_TYPE_GROUPSEARCH;
		mSearchGroup_Name = _name;
		mStorage.setSearchType(2);
		mSearchProgressDlg.show();
		SearchOrg(2,_name);
    }
    
    
    /**
     * Both methods may be called from any thread, because they only queue a message for handler.
     */
    public void SearchError()
	{
		handler.sendMessage(Message.obtain(handler, ERROR_SEARCH));
	}
	
    public void UpdateGroupData()
    {
    	handler.sendMessage(Message.obtain(handler, UPDATEDATA));
    }
	
	/**
	 * Back with an empty history closes the screen, and with one entry returns to the search view.
	 * With more entries it requests the second-last department; the last entry is removed only
	 * after the connection succeeds. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(mHistroy.size()>0)
			{
				if(mHistroy.size()==1)
					OnClickNaviBackButton();
				else
				{
					mSearchType = SEARCH_TYPE_BACKKEYDOWN;
					mResearch_name = mHistroy.get(mHistroy.size()-2);
					mStorage.setSearchType(2);
					mSearchProgressDlg.show();
					SearchOrg(2,mResearch_name);
				}
			}
			else
				finish();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	
	/**
	 * Clears UCService.mbRunning and drops the receiver registered in onResume; the two methods
	 * must stay paired, or unregisterReceiver will fail.
	 */
	@Override
	protected void onPause() {
		UCService.mbRunning = false;
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	/**
	 * Sets UCService.mbRunning and registers for chat and memo broadcasts until onPause.
	 */
	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE");    // 수신할 broadcast 동록
      intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
	  registerReceiver(mReceiver, intentfilter);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		UCService.mlo_searchmember = null;
		super.onDestroy();
	}

	
	
	/**
	 * _type selects the request: 0 sends "listhead", 1 sends "total" and 2 sends "list". If
	 * connect throws, the worker thread stops the timer and reports failure; otherwise CONNECT_OK
	 * is queued before the request is sent.
	 */
	void SearchOrg(final int _type, final String _values)
	{
		if(mSearchTimer==null)
		{
			mSearchTimer = new Timer();
		}
		// Fires after 10,000 ms unless StopSearchTimer runs first, which happens when a reply
		// arrives or the connect fails.
		mSearchTimer.schedule(new SearchTimeTask(), 10000);
				
		// The IQ listener is attached only when the connection is created, so it is registered
		// once for its whole life.
		if(mConnection==null)
		{
			ConnectionConfiguration config = new ConnectionConfiguration(UCService.mStandardConnectURL, UCService.mStandardConnectPort);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
			mConnection = new XMPPConnection(config);
			mConnection.addPacketListener(new OrgIQPacketListener(), new PacketTypeFilter(IQ.class));
		}
		
		Thread OrgSearch = new Thread(new Runnable() {
			public void run() {
				try {
					mConnection.connect();
					handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_OK));
				    
					switch(_type)
					{
					case 0:	SearchOrg_Department(_values); break;
					case 1:	SearchOrg_Total(_values); break;
					case 2:	SearchOrg_Group(_values); break;
					}
				}
				catch(Exception e)
				{
					mSearchProgressDlg.cancel();
					StopSearchTimer();
					handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_FAILED));
				}
			}
		});
		OrgSearch.start();
	}
	
    /**
     * The three request builders differ only in the search type string; each returns 1 once the
     * packet is sent and 0 if anything throws.
     */
    int SearchOrg_Department(String _vaules)
	{
		try
		{
	    	orglistPacket op = new orglistPacket();
		    op.setType(Type.GET);
		    op.setPacketID("list1");
		    op.SetSearchFrom(mStorage.getAccount());
		    op.SetOrgName(_vaules);
		    op.SetSearchType("listhead");
		    mConnection.sendPacket(op);
		    return 1;
		}
        catch(Exception e){}
		return 0;
	}
	
	int SearchOrg_Group(String _values)
	{
		try
		{
	    	orglistPacket op = new orglistPacket();
		    op.setType(Type.GET);
		    op.setPacketID("list1");
		    op.SetSearchFrom(mStorage.getAccount());
		    op.SetOrgName(_values);
		    op.SetSearchType("list");
		    mConnection.sendPacket(op);
		    return 1;
		}
        catch(Exception e){}
		return 0;
	}
	
	int SearchOrg_Total(String _values)
	{
		try
		{
	    	orglistPacket op = new orglistPacket();
		    op.setType(Type.GET);
		    op.setPacketID("list1");
		    op.SetSearchFrom(mStorage.getAccount());
		    op.SetOrgName(_values);
		    op.SetSearchType("total");
		    mConnection.sendPacket(op);
		    return 1;
		}
        catch(Exception e){}
		return 0;
	}
	
	/**
	 * Every request uses packet ID "list1", so this routes all search replies to the parser and
	 * ignores other IQ packets.
	 */
	class OrgIQPacketListener implements PacketListener
	{
		public void processPacket(Packet _p) {

			if(_p.getPacketID().equals("list1"))
				IQPacketListener_list(_p);
		}
    }
	
	/**
	 * Runs on the connection's listener thread. An error reply only refreshes the lists as they
	 * are; otherwise it pauses one second, builds new results and disconnects.
	 */
	void IQPacketListener_list(Packet _p)
	{
		// Stopping the timer first keeps the timeout from reporting a failure for a search that
		// did get a reply.
		StopSearchTimer();
		
		orglistPacket msg = (orglistPacket)_p;
		if(msg.getType()==Type.ERROR)
		{

			UpdateGroupData();			
			if(mConnection.isConnected())
				mConnection.disconnect();
		}
		else
		{
			try
			{
				Thread.sleep(1000);
			}catch(Exception e){}
			
			// The reply is collected here, on the listener thread; the lists behind the adapters change only on the UI thread, below.
			final int _type = mStorage.getSearchType();
			final ArrayList<person> _persons = new ArrayList<person>();
			final person_group_mgr _pgm = new person_group_mgr();
			switch(_type)
			{
			// Type 0: only people with a JID, a setting other than "N" and no entry in
			// mExistMembers.
			case 0:
				for(orglistPacket.Item _it:msg.GetOrgItems())
				{
					if(_it.GetJid().length()>0)
					{
						if(!_it.GetUasetting().equals("N") && !mExistMembers.containsKey(_it.GetJid()))
						{
							person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(),_it.GetImagelink(),
    								_it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(),_it.GetMobilepublic1(),
    								_it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(),
    								_it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(),
    								_it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(),_it.GetWorks(),
    								_it.GetRank(), false);
							_persons.add(p);
						}
					}
				}
				break;
			// Type 1 (root listing): only entries without a JID that name a department, turned
			// into "group" rows.
			case 1:
				for(orglistPacket.Item _it:msg.GetOrgItems())
				{
					if(_it.GetJid().length()<=0 && _it.GetDepartname()!=null)
					{
						if(_it.GetDepartname().length()>0)
						{
							person p = new person("group", _it.GetDepartname(), "", "", "", "", "", "","", "", "", "", "",
									"", "", "", "", "", "","", "", "", "", "",false);
							_persons.add(p);
						}
					}
				}
				break;
			// Type 2 (one department): people are grouped by department, and department entries
			// without people still add an empty group that can be expanded later.
			case 2:
				for(orglistPacket.Item _it:msg.GetOrgItems())
				{
					if(_it.GetJid().length()>0)
    				{
						if(!_it.GetUasetting().equals("N") && !mExistMembers.containsKey(_it.GetJid()))
						{
							person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(),_it.GetImagelink(),
    								_it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(),_it.GetMobilepublic1(),
    								_it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(),
    								_it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(),
    								_it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(),_it.GetWorks(),
    								_it.GetRank(), false);
							_pgm.orggroup_AddGroup(_it.GetDepartname());
							_pgm.orggroup_AddGroupItem(_it.GetDepartname(), p);
						}
    				}
					else if(_it.GetDepartname().length()>0)
						_pgm.orggroup_AddGroup(_it.GetDepartname());
				}
				break;
			// Type 3 (name search): people filtered as in type 0, mixed with department rows as in
			// type 1.
			case 3:
				for(orglistPacket.Item _it:msg.GetOrgItems())
				{
					if(_it.GetJid().length()>0)
					{
						if(!_it.GetUasetting().equals("N") && !mExistMembers.containsKey(_it.GetJid()))
						{
							person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(),_it.GetImagelink(),
								_it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(),_it.GetMobilepublic1(),
								_it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(),
								_it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(),
								_it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(),_it.GetWorks(),
								_it.GetRank(), false);
							_persons.add(p);
						}
					}
					else
					{
						if(_it.GetDepartname()!=null && _it.GetDepartname().length()>0)
						{
							person p = new person("group", _it.GetDepartname(), "", "", "", "", "", "","", "", "", "", "",
									"", "", "", "", "", "","", "", "", "", "",false);
							_persons.add(p);
						}
					}
				}
				break;
			}
			
			// The post is queued before the UPDATEDATA message on the same handler, so the results
			// are stored before the adapters refresh.
			handler.post(new Runnable() {
				public void run() {
					UCService.SetSearchResult(_type, _persons, _pgm);
				}
			});
			UpdateGroupData();
			
        	// The connection is closed after every reply; the next SearchOrg connects the same
        	// object again.
        	if(mConnection.isConnected())
        		mConnection.disconnect();
		}
	}
	
	/**
	 * The timer is set to null after cancelling because a cancelled Timer cannot schedule again;
	 * the next SearchOrg creates a fresh one. cancel also drops any other queued timeout tasks.
	 */
	void StopSearchTimer()
    {
    	try{
    		if(mSearchTimer!=null)
    		{
    			mSearchTimer.cancel();
    			mSearchTimer.purge();
    			mSearchTimer = null;
    		}
    	}
    	catch(Exception e){}
    }
	
	/**
	 * Runs on the timer thread once 10 seconds pass without a reply.
	 */
	class SearchTimeTask extends TimerTask{

		@Override
		public void run() {
			// A null timer means a reply or failure already stopped this search, so nothing is
			// reported.
			if(mSearchTimer!=null)
			{
				handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_FAILED));
				StopSearchTimer();
				if(mConnection.isConnected())
					mConnection.disconnect();
			}
		}
		
	}
	
	/**
	 * Inflates custom_c2dm_toast and fills the views tagged "name" and "message", with the app
	 * name as the title.
	 */
	void RecvPushToast(String _message)
	{
		Toast toast = new Toast(this);
		View view = View.inflate(this, R.layout.custom_c2dm_toast, null);
		TextView tv_name = (TextView) view.findViewWithTag("name");
		TextView tv_message = (TextView) view.findViewWithTag("message");
		tv_message.setText(_message);	
		tv_name.setText(this.getResources().getString(R.string.app_name));
		toast.setView(view);
		// A negative y offset raises the toast 100 pixels above the centre.
		toast.setGravity(Gravity.CENTER, 0, -100);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
