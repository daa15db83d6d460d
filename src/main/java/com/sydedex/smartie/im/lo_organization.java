/*
 * Browses and searches an organization directory over XMPP: each request opens a secured
 * connection, sends an orglistPacket IQ with ID "list1", and waits up to ten seconds for the
 * reply. SearchOrg connects on a worker thread and IQPacketListener_list parses the reply on the
 * listener thread; both hand results to the UI thread through handler, which updates the path
 * text, the two list adapters and the progress dialog. The search kind is tracked twice.
 * mStorage's search type chooses how the reply is parsed and which adapter is refreshed, while
 * mSearchType chooses how mHistroy changes once the connection opens. Results land in shared
 * UCService lists that both adapters are built over.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.orglistPacket;

public class lo_organization extends Activity {
	
	/**
	 * Department names from the top of the browsed tree down to the current one; SetPathlayout
	 * joins them into the path text, and its size decides what the back key does.
	 */
	ArrayList<String> mHistroy = new ArrayList<String>();
	/**
	 * Holds the account and the numeric search type (1 root, 2 group, 3 total in this class) that
	 * the reply parser and the UPDATEDATA case read back.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	EditText met_Search;
	person_group_adapter mAdapter;
	person_adapter mSearchAdapter;
	ExpandableListView mListView;
	ListView mSearchListView;
	ProgressDialog mSearchProgressDlg;
	String mResearch_name = "";
	long mBackKeyCheck = 0;
	/**
	 * Message codes for handler; the connect results are sent from the worker and timer threads.
	 */
	public static final int XMPP_SEARCH_CONNECT_OK = 0x01;
	public static final int XMPP_SEARCH_CONNECT_FAILED = 0x02;
	Connection mConnection = null;
	public static final int SEARCH_TYPE_NONE = 0x00;
	public static final int SEARCH_TYPE_GROUPEXPAND = 0x01;
	public static final int SEARCH_TYPE_GROUPSEARCH = 0x02;
	public static final int SEARCH_TYPE_BACKKEYDOWN = 0x03;
	/**
	 * Tells OrgSearchConnectOK which path change to apply once the connection opens;
	 * SEARCH_TYPE_NONE leaves the path unchanged.
	 */
	int mSearchType = SEARCH_TYPE_NONE;
	int mSearchGroupExpand_GroupPosition = 0;
	String mSearchGroup_Name = "";
	/**
	 * Watchdog for the pending request; it is non-null only until StopSearchTimer runs, which is
	 * what SearchTimeTask checks before reporting a timeout.
	 */
	Timer mSearchTimer = null;
	public static final int UPDATEDATA = 0x04;
	public static final int ERROR_SEARCH = 0x05;
	public static final int SHOW_SEARCH_PROGRESS = 0x06;
	public static final int HIDE_SEARCH_PROGRESS = 0x07;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, so view and adapter changes requested from the worker, timer
			// and packet-listener threads go through these messages.
			switch(msg.what)
			{
				case HIDE_SEARCH_PROGRESS:
				{
					mSearchProgressDlg.cancel();
				}
				break;
				case SHOW_SEARCH_PROGRESS:
				{
					mSearchProgressDlg.show();
				}
				break;
				case ERROR_SEARCH:
				{
					mSearchProgressDlg.cancel();
				}
				break;
				// Handled after the Runnable that IQPacketListener_list posts first, so UCService
				// already holds the new lists. Search type 2 refreshes the group tree; other types
				// refresh the flat list and show a notice when it is empty.
				case UPDATEDATA:
				{
					mSearchProgressDlg.cancel();
					if(mStorage.getSearchType() == 2)
					{
						mAdapter.notifyDataSetChanged(); //리스트 갱신
						OpenGroupExp();
					}else{
						mSearchAdapter.notifyDataSetChanged(); 

						if(UCService.mSearchPersons.size() <= 0)
							customToastShow(getResources().getString(R.string.tong_msg54));
					}
					
				}
				break;
				case XMPP_SEARCH_CONNECT_FAILED:
				{
					Toast.makeText(lo_organization.this, getResources().getString(R.string.tong_network_check), Toast.LENGTH_SHORT).show();
					mSearchProgressDlg.cancel();
				}
				break;
				// Sent as soon as the connection opens and before the request goes out, so the
				// path changes even if the reply later fails or times out.
				case XMPP_SEARCH_CONNECT_OK:
				{
					OrgSearchConnectOK();
				}
				break;

			}
		}
		
	};
	
	/**
	 * Applies mSearchType to the path: an expanded group or a picked department is appended, and a
	 * back step drops the last entry. A department picked from search results also swaps the flat
	 * search view for the group tree and path bar, undoing OnClickNaviBackButton's layout.
	 */
	void OrgSearchConnectOK()
	{
		switch(mSearchType)
		{
			case SEARCH_TYPE_GROUPEXPAND:
			{
				mHistroy.add(mResearch_name);
				SetPathlayout();
			}
			break;
			case SEARCH_TYPE_GROUPSEARCH:
			{
				FrameLayout list_layout = (FrameLayout)findViewById(R.id.orggroup_search_type_list_layout);
				list_layout.setVisibility(android.view.View.GONE);
				
				FrameLayout expandlist_layout = (FrameLayout)findViewById(R.id.orggroup_expandlist_layout);
				expandlist_layout.setVisibility(android.view.View.VISIBLE);
				
				FrameLayout search_layout = (FrameLayout)findViewById(R.id.orggroup_fl_search);
				search_layout.setVisibility(android.view.View.GONE);
				
				FrameLayout path_layout = (FrameLayout)findViewById(R.id.orggroup_fl_path);
				path_layout.setVisibility(android.view.View.VISIBLE);
				
				mHistroy.add(mSearchGroup_Name);
				SetPathlayout();
			}
			break;
			case SEARCH_TYPE_BACKKEYDOWN:
			{
				// For [HQ, Sales, Team1] the back key fetched Sales, and removing the last entry
				// leaves [HQ, Sales].
				mHistroy.remove(mHistroy.size()-1);
				SetPathlayout();
			}
			break;
		}
				
	}
	 
	/**
	 * Shows a long, centered toast whose view is a black 15sp label; the leading tab and trailing
	 * newline pad the text.
	 */
	public void customToastShow(CharSequence text)
	{
		TextView tv = new TextView(getApplicationContext());
		tv.setText("\t"+text+"\n");
		tv.setTextSize(15f);
		tv.setTextColor(Color.BLACK);
		LinearLayout ll = new LinearLayout(getApplicationContext());
		
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llParams);
		ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL) ;
		ll.addView(tv);
	
		Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.setView(ll);
		toast.show();
	}
	
	/**
	 * Expands groups that already have members and collapses empty ones; since expandGroup fires
	 * onGroupExpand, expanding only non-empty groups keeps that listener from starting a fetch for
	 * each of them.
	 */
	void OpenGroupExp()
	{
		int x=0;
		for(x=0;x<UCService.mPGM.mOrggroup.size();x++)
		{
			if(UCService.mPGM.mOrggroup.get(x).mList.size()>0)
				mListView.expandGroup(x);
			else
				mListView.collapseGroup(x);	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_organization);
		
		mStorage.init(this);
		
		// Static reference through which other code reaches this screen; cleared in onDestroy.
		UCService.mlo_organization = this;
		mSearchProgressDlg = new ProgressDialog(this);
		mSearchProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSearchProgressDlg.setMessage(getResources().getString(R.string.tong_msg55));
		// Not cancelable, so the spinner stays until a result, error or timeout message closes it.
		mSearchProgressDlg.setCancelable(false);
		
		mListView = (ExpandableListView)findViewById(R.id.orggroup_main_listview);
		// Both adapters are built over the shared UCService lists; results reach the screen
		// through UCService.SetSearchResult followed by notifyDataSetChanged.
		mAdapter = new person_group_adapter(lo_organization.this, UCService.mPGM.mOrggroup);			//리스트 어댑터 생성 및 세팅
		mListView.setScrollingCacheEnabled(false);							//스크롤할때 깜빡임 방지
		mListView.setAdapter(mAdapter);
		
		mSearchListView = (ListView)findViewById(R.id.orggroup_search_name_view);
		mSearchAdapter =  new person_adapter(this, R.layout.person_row, UCService.mSearchPersons);
		mSearchListView.setScrollingCacheEnabled(false);							//스크롤할때 깜빡임 방지
		mSearchListView.setAdapter(mSearchAdapter);
		
		//자식 아이템 클릭시 호출되는 리스너
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						
						// Opens the member's detail screen; a UASetting of "N" sends
						// install=false, any other value install=true.
						person_group pg = UCService.mPGM.mOrggroup.get(groupPosition);
						person p = pg.mList.get(childPosition);
						
						if(p != null)
						{	
							Intent intent = new Intent(lo_organization.this, lo_person_detail.class);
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
		//그룹이 확장(펼쳐질 때)이 될 때 호출되는 리스너 등록
				mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						
						public void onGroupExpand(int groupPosition) {
							try{
								// A group with no loaded members is fetched from the server on
								// expand, and its name joins the path once the connection opens;
								// groups that already have members just expand locally.
								person_group  pg = UCService.mPGM.orggroup_GetGroup(groupPosition);
								if(pg.mList.size() <=0)
								{
									mSearchType = SEARCH_TYPE_GROUPEXPAND;
									mResearch_name = pg.mName;
									mStorage.setSearchType(2);
									mSearchProgressDlg.show();
									SearchOrg(2,mResearch_name);
								}
							}catch(Exception e){
								
							}
						}
				});	
				
		
		
		met_Search = (EditText)findViewById(R.id.orggroup_et_search);
		met_Search.setHint(Html.fromHtml("<small>"+getResources().getString(R.string.tong_msg56)+"</small>"));
		// Tapping the field clears both the typed text and the previous search results.
		met_Search.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {  //데이터 초기화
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
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  //소프트 키패드 안보이는 처리
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						// Length is counted in EUC-KR bytes, so one Hangul syllable (2 bytes) or
						// two Latin letters are refused, while three Latin letters (3 bytes) pass.
						if(v.getText().toString().getBytes("EUC-KR").length  <= 2)   //2바이트 이하 검색불가
						{
							Toast.makeText(lo_organization.this, getResources().getString(R.string.tong_msg84), Toast.LENGTH_SHORT).show();
							return false;
						}
						
						// Storage type 3 makes the reply parser keep both department rows and
						// people; mSearchType NONE leaves the path as it is.
						mSearchType = SEARCH_TYPE_NONE;
						mStorage.setSearchType(3);
						mSearchProgressDlg.show();
						SearchOrg(1,v.getText().toString());
					}
					// Returning false lets the default editor-action handling still run.
					return false;
				}catch(Exception e){
					return false;
				}
			}
		});
		
		mSearchListView.setOnItemClickListener(new  AdapterView.OnItemClickListener()		{
					@Override
					public void onItemClick(AdapterView<?> parent, View v,int position, long id)
					{
						// Rows whose JID is "group" are the department entries the reply parser
						// builds; picking one loads that department into the group tree instead of
						// opening a detail screen.
						person p = (person) parent.getAdapter().getItem(position);

						if(p.mJID.equals("group")) {
							OnClickGroupSearch(p.mGroupName);
						}else{
							Intent intent = new Intent(lo_organization.this, lo_person_detail.class);
							intent.putExtra("jid", p.mJID);
							
							if(p.mUASetting.equals("N"))
								intent.putExtra("install", false);
							else
								intent.putExtra("install", true);
								
							startActivity(intent);
						}
					}

				});
		
		SearchRootDepartment();
	}
	
	/**
	 * Joins mHistroy with ">", e.g. [HQ, Sales] gives "HQ>Sales"; an empty history gives an empty
	 * path.
	 */
	void SetPathlayout()
	{
		TextView tv = (TextView)findViewById(R.id.orggroup_tv_path);
		String path = "";
		
		for(int x=0;x<mHistroy.size();x++)
		{
			if(x != 0) 
				path  += ">"; 
			path += mHistroy.get(x);
		}
			
		tv.setText(path);
	}
	
	/**
	 * Resets to the top-level view with an empty path, then requests the top-level departments
	 * (packet type "listhead", parsed under storage type 1 into department rows).
	 */
	void SearchRootDepartment()
	{
		OnClickNaviBackButton();
		
		mStorage.setSearchType(1);
		mSearchType = SEARCH_TYPE_NONE;
		mSearchProgressDlg.show();
		SearchOrg(0,"");
	}
	
	/**
	 * Clears the path and shows the flat list and search box instead of the group tree and path
	 * bar; no request is sent.
	 */
	void OnClickNaviBackButton()
	{
		mHistroy.clear();
		SetPathlayout();
		
		FrameLayout expandlist_layout = (FrameLayout)findViewById(R.id.orggroup_expandlist_layout);
		expandlist_layout.setVisibility(android.view.View.GONE);
		
		FrameLayout list_layout = (FrameLayout)findViewById(R.id.orggroup_search_type_list_layout);
		list_layout.setVisibility(android.view.View.VISIBLE);
		
		FrameLayout search_layout = (FrameLayout)findViewById(R.id.orggroup_fl_search);
		search_layout.setVisibility(android.view.View.VISIBLE);
		
		FrameLayout path_layout = (FrameLayout)findViewById(R.id.orggroup_fl_path);
		path_layout.setVisibility(android.view.View.GONE);
	}
	
	/**
	 * Loads one department into the group tree; when the connection opens, OrgSearchConnectOK
	 * switches to the tree view and appends the name.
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
	 * Both of these only post messages to handler, so they can be called from any thread.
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
	 * With an empty path the home screen is shown and this activity is not finished. With one
	 * entry the screen returns to the top view without a request. Deeper, the parent
	 * (second-to-last) department is fetched, and the last entry is removed only when the
	 * connection opens.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mHistroy.size() > 0)
			{
				if(mHistroy.size() == 1)
				{
					OnClickNaviBackButton();
				}else{
					mSearchType = SEARCH_TYPE_BACKKEYDOWN;
					mResearch_name = mHistroy.get(mHistroy.size()-2);
					mStorage.setSearchType(2);
					mSearchProgressDlg.show();
					SearchOrg(2, mResearch_name);
				}
					
			}else{
			    Intent i = new Intent();
			    i.setAction(Intent.ACTION_MAIN);
			    i.addCategory(Intent.CATEGORY_HOME);
			    startActivity( i);
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// UCService.mbRunning is true only while this screen is in the foreground.
		UCService.mbRunning = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		UCService.mlo_organization = null;		
		super.onDestroy();
	}
	
	/**
	 * Only replies carrying ID "list1", which all three request builders use, are parsed; other IQ
	 * packets are ignored.
	 */
	class OrgIQPacketListener implements PacketListener
	{
		public void processPacket(Packet _p) {
			String id = _p.getPacketID();
			if(id.equals("list1"))
				IQPacketListener_list(_p);
		}
		
	}
	
	/**
	 * Runs on the Timer thread ten seconds after a request starts; if the reply has not already
	 * stopped the timer, it reports failure and drops the connection.
	 */
	class SearchTimeTask extends TimerTask
	{
		public void run() {
			if(mSearchTimer != null)
			{
				handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_FAILED));
				StopSearchTimer();
				if(mConnection.isConnected())
					mConnection.disconnect();
			}
		}
	}
	
	// _type: 0 = root department, 1 = total search, 2 = group
	void SearchOrg(final int _type, final String _values)
	{
		// A Timer cancelled by StopSearchTimer cannot accept new tasks, which is why that method
		// nulls it and a new one is made here.
		if(mSearchTimer == null)
			mSearchTimer = new Timer();
		// Each call schedules a fresh ten-second watchdog (10*1000 ms).
		mSearchTimer.schedule(new SearchTimeTask(), 10*1000);
		
		// The connection is built once and reused; each reply or timeout disconnects it and the
		// next request reconnects it.
		if(mConnection == null)
		{
			ConnectionConfiguration config = new ConnectionConfiguration(UCService.mStandardConnectURL, UCService.mStandardConnectPort);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
			
			mConnection = new XMPPConnection(config);
			mConnection.addPacketListener(new OrgIQPacketListener(), new PacketTypeFilter(IQ.class));
		}
		
		Thread OrgSearch = new Thread(new Runnable() {
			public void run() {
				try{
					// connect blocks, so it runs off the UI thread; _type 0 sends "listhead", 1
					// sends "total" and 2 sends "list".
					mConnection.connect();
					
					handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_OK));
					
					switch(_type)
					{
						case 0:	
						{
							SearchOrg_Department(_values);
						}
						break;
						case 1:
						{
							SearchOrg_Total(_values);
						}
						break;
						case 2:
						{
							SearchOrg_Group(_values);
						}
						break;
					}
				}catch(Exception e) {
					// A failed connect stops the watchdog so the timeout does not report a second
					// failure.
					mSearchProgressDlg.cancel();
					StopSearchTimer();
					handler.sendMessage(Message.obtain(handler, XMPP_SEARCH_CONNECT_FAILED));
				}
			}
		});
		OrgSearch.start();
	}
	
	/**
	 * Each builder sends a GET IQ with ID "list1", the account and a name, differing only in
	 * search type; the result is 1 when sendPacket did not throw, else 0, and SearchOrg does not
	 * read it.
	 */
	int SearchOrg_Department(String _vaules)
	{
		int result = 0;
		
		
		try{
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.SetSearchFrom(mStorage.getAccount());
			op.SetOrgName(_vaules);
			op.SetSearchType("listhead");
			
			mConnection.sendPacket(op);
			result = 1;
		}catch(Exception e){
			
		}
		
		return result;
	}

	/**
	 * Asks for one department's subgroups and members ("list").
	 */
	int SearchOrg_Group(String _values)
	{
		int result = 0;
		
		try{
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.SetSearchFrom(mStorage.getAccount());
			op.SetOrgName(_values);
			op.SetSearchType("list");
			
			mConnection.sendPacket(op);
			result = 1;
		}catch(Exception e){
			
		}
		
		return result;
	}
	
	/**
	 * Asks for a name search across the whole directory ("total").
	 */
	int SearchOrg_Total(String _values)
	{
		int result = 0;
		
		try{
			orglistPacket op = new orglistPacket();
			op.setType(IQ.Type.GET);
			op.setPacketID("list1");
			op.SetSearchFrom(mStorage.getAccount());
			op.SetOrgName(_values);
			op.SetSearchType("total");
			
			mConnection.sendPacket(op);
			result = 1;
		}catch(Exception e){
			
		}
		
		return result;
	}
	/**
	 * Handles a reply on the packet-listener thread. The watchdog is stopped first so a reply near
	 * the ten-second mark is not also reported as a timeout. An error reply refreshes the lists
	 * with their current contents and disconnects.
	 */
	void IQPacketListener_list(Packet _p)
    {
 	    StopSearchTimer();
 	   orglistPacket msg = (orglistPacket)_p;
 	   if(msg.getType() == IQ.Type.ERROR)
 	   {
 		 UpdateGroupData(); 
 		 if(mConnection.isConnected())
 			mConnection.disconnect();
 	   }
 	   else
 	   {
 		 	try{
 				Thread.sleep(1000);
 			}catch(Exception  e){	}
 	   
 		 	person tp;
 		 	// The reply is collected here, on the listener thread; the lists behind the adapters change only on the UI thread, below.
 		 	final int _type = mStorage.getSearchType();
 		 	final ArrayList<person> _persons = new ArrayList<person>();
 		 	final person_group_mgr _pgm = new person_group_mgr();
 		 
 		 	// Parsing follows the stored search type, not the packet: 1 keeps only department
 		 	// rows, 2 builds groups with their members, 3 keeps department rows and people in
 		 	// reply order, and 0 keeps only people.
 		 	switch(_type)
 		 	{
				case 0:
				{
					//search

		         	for(orglistPacket.Item _it : msg.GetOrgItems())
		         	{
		         		// Items without a JID are departments and are left out of this list.
		         		if(_it.GetJid().length() <= 0)         		
		         			continue;
		         		person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(), _it.GetImagelink(), _it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(), _it.GetMobilepublic1(), _it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(), _it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(), _it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(), _it.GetWorks(), _it.GetRank(),false);
		         		_persons.add(p);
		         	}
		         	
				}
				break;
				case 1:
				{
					//search
		         	for(orglistPacket.Item _it : msg.GetOrgItems())
		         	{
		         		// A department becomes a pseudo-person with JID "group" so the flat list
		         		// can show it and its click handler can recognize it.
		         		if(_it.GetJid().length() <= 0 && _it.GetDepartname() != null && _it.GetDepartname().length() > 0)
		         		{
		         			tp = new person("group",_it.GetDepartname(),"","","","","","","","","","","","","","","","","","","","","","",false);
		         			_persons.add(tp);
		         		}
		         	}
				}
				break;
				case 2:
				{
					//search
		         	for(orglistPacket.Item _it : msg.GetOrgItems())
		         	{
		         		// A JID-less item with a department name only adds that department as a
		         		// group; a person first ensures its department group exists and is then
		         		// added to it.
		         		if(_it.GetJid().length() <= 0)
		         		{
		         			if(_it.GetDepartname().length() > 0)
		         			{
		         				_pgm.orggroup_AddGroup(_it.GetDepartname());
		         			}
		         			continue;	
		         		}
		         		
		         		person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(), _it.GetImagelink(), _it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(), _it.GetMobilepublic1(), _it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(), _it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(), _it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(), _it.GetWorks(), _it.GetRank(),false);
		         		
		         		_pgm.orggroup_AddGroup(_it.GetDepartname());
		         		_pgm.orggroup_AddGroupItem(_it.GetDepartname(),p);
		         		
		         	}
					break;
				}
				case 3:
				{
					//search
		         	for(orglistPacket.Item _it : msg.GetOrgItems())
		         	{
		         		if(_it.GetJid().length() <= 0)
		         		{
		         			if(_it.GetDepartname() != null && _it.GetDepartname().length() > 0)
							{
		         				tp = new person("group",_it.GetDepartname(),"","","","","","","","","","","","","","","","","","","","","","",false);
		         				_persons.add(tp);
							}
		         			continue;
		         		}
		         		person p = new person(_it.GetJid(), _it.GetName(), _it.GetUasetting(), _it.GetImagelink(), _it.GetDepartname(), _it.GetPositionname(), _it.GetUcmessage(), _it.GetMobilepublic1(), _it.GetMobilepublic2(), _it.GetMobileprivate1(), _it.GetMobileprivate2(), _it.GetHomenumber(), _it.GetOfficepublic(), _it.GetOfficeprivate(), _it.GetOfficefax(), _it.Getg1(), _it.Getg2(), _it.GetEtc1(), _it.GetEtc2(), _it.GetEtc3(), _it.GetEmail(), _it.GetFulldepart(), _it.GetWorks(), _it.GetRank(),false);
		         		_persons.add(p);
		         		
		         	}
				}
				break;
 		 	}
 		 	
 		 	// The data swap is posted before UpdateGroupData's message on the same handler, so it
 		 	// runs first and UPDATEDATA refreshes the adapters over the new lists.
 		 	handler.post(new Runnable() {
 		 		public void run() {
 		 			UCService.SetSearchResult(_type, _persons, _pgm);
 		 		}
 		 	});
 		 	UpdateGroupData();  			   
 		 	if(mConnection.isConnected())
				mConnection.disconnect();
 	   }
    }
	
	/**
	 * Cancels and purges the watchdog, then nulls it; a second call finds null and does nothing.
	 */
	void StopSearchTimer()
	{
		try{
			if(mSearchTimer != null)
			{
				mSearchTimer.cancel();
				mSearchTimer.purge();
				mSearchTimer = null;
			}	
		}catch(Exception e){
			
		}
	}
}
