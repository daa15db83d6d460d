/*
 * Shows the user's own groups of people in an expandable list backed by UCService.mPGM.mMygroup.
 * From it the user can open a person, start a chat or memo, delete entries, and create, rename or
 * delete groups. A long press picks the person popup or the group popup from the packed position
 * type, and those popups hand off to one shared edit-box dialog whose integer type (1 create, 2
 * rename) decides what its OK button does. The activity stores itself in a static UCService field,
 * which onDestroy clears; UpdateGroupData and entriesAdded post to a Handler so the adapter
 * refresh runs on the UI thread. Each dialog is built once in onCreate and reused through show and
 * hide, so it is reconfigured through a setter before each show.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class lo_mygroup extends Activity implements View.OnClickListener {
	
	/**
	 * Bottom popup for one person row. SetPerson must run before show, because every onClick
	 * branch dereferences mPerson and the delete branch also passes mGroupPos.
	 */
	public class CustomizeDialog_Person_Popup extends Dialog implements android.view.View.OnClickListener{
		
		int mGroupPos = 0;
		person mPerson = null;
		
		public CustomizeDialog_Person_Popup(Context context, int theme) {
			super(context, theme);
			
	        this.setContentView(R.layout.dialog_mygroup_person_popup);

	        findViewById(R.id.mygroup_person_popup_chatting).setOnClickListener(this);
	        findViewById(R.id.mygroup_person_popup_memo).setOnClickListener(this);
	        findViewById(R.id.mygroup_person_popup_delete).setOnClickListener(this);
	        findViewById(R.id.mygroup_person_popup_detail).setOnClickListener(this);
		}

		void SetPerson( int _grouppos, person _p ) {
			mGroupPos = _grouppos;
			mPerson = _p;
		}
		
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			// The popup is hidden before lo_person_detail starts. The "install" extra is false
			// only when mUASetting is exactly "N"; any other value sends true.
			case R.id.mygroup_person_popup_detail:
			{
				mDialog_Person_Popup.hide();
				
				Intent intent = new Intent( lo_mygroup.this, lo_person_detail.class );
				intent.putExtra("jid", mPerson.mJID);
				if ( mPerson.mUASetting.equals("N") )
					intent.putExtra("install", false );
				else
					intent.putExtra("install", true );		// 일단은 임시로 이렇게 처리해 놓음.
				lo_mygroup.this.startActivity( intent );
			}
			break;
			case R.id.mygroup_person_popup_chatting:
			{
				Intent intent = new Intent( lo_mygroup.this, lo_chatting.class );
				// Sends the same extras pair that OnClickButton_Message builds for a checked list:
				// "roomid" from mChattingMgr for this JID, and "key" set to the JID itself.
				intent.putExtra( "roomid", UCService.mChattingMgr.GetRoomID(mPerson.mJID) );

				intent.putExtra( "key", mPerson.mJID );		// JID 임.
				lo_mygroup.this.startActivity( intent );
				mDialog_Person_Popup.hide();
			}
			break;
			case R.id.mygroup_person_popup_memo:
			{
				// Reuses the memo screen's checklist form with a single JID and an empty message,
				// matching what OnClickButton_Memo sends for several checked people.
				Intent intent = new Intent( lo_mygroup.this, lo_memo.class );
		        intent.putExtra( "checklist", mPerson.mJID );
		        intent.putExtra( "message", "" );
		        lo_mygroup.this.startActivity( intent );
				mDialog_Person_Popup.hide();
			}
			break;
			case R.id.mygroup_person_popup_delete:
			{
				// Deletion needs confirmation. Only the positive button hides the person popup and
				// calls XMPP_DeleteMyGroup with the group position stored by SetPerson. Cancel
				// dismisses only the alert, so the person popup stays open.
				new AlertDialog.Builder(lo_mygroup.this)
					.setTitle( getResources().getString( R.string.tong_delete ) )
					.setMessage( getResources().getString( R.string.tong_favourites_delete_msg1 ) )
					.setPositiveButton( getResources().getString( R.string.tong_ok ), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							mDialog_Person_Popup.hide();
							UCService.XMPP_DeleteMyGroup( mPerson, mGroupPos );
						}
					})
					.setNegativeButton( getResources().getString( R.string.tong_cancel ), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
			break;
			}
		}

	}

	/**
	 * Bottom popup for a group row. mPersonGroup is set by SetGroup before show, and the edit box
	 * reads it later during a rename, so it must stay set after this popup hides.
	 */
	public class CustomizeDialog_Group_Popup extends Dialog implements android.view.View.OnClickListener{
		
		person_group mPersonGroup = null;

		public CustomizeDialog_Group_Popup(Context context, int theme) {
			super(context, theme);
			
	        this.setContentView(R.layout.dialog_mygroup_group_popup);

	        findViewById(R.id.mygroup_group_popup_rename).setOnClickListener(this);
	        findViewById(R.id.mygroup_group_popup_delete).setOnClickListener(this);
		}

		void SetGroup( person_group _pg ) {
			mPersonGroup = _pg;
		}
		
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.mygroup_group_popup_rename:
			{
				// Rename reuses the shared edit box with type 2. Hiding this popup does not clear
				// mPersonGroup, which the edit box's OK handler reads to get the old group name.
				mDialog_EditBox.SetCustomTitle(2, getResources().getString(R.string.tong_group_msg7));
				mDialog_EditBox.show();
				mDialog_Group_Popup.hide();
			}
			break;
			case R.id.mygroup_group_popup_delete:
			{
				new AlertDialog.Builder(lo_mygroup.this)
					.setTitle( getResources().getString( R.string.tong_delete ) )
					.setMessage( mPersonGroup.mName + " " + getResources().getString( R.string.tong_group_msg4 ) )
					.setPositiveButton( getResources().getString( R.string.tong_ok ), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// After the group is removed the adapter is notified directly, without
							// the Handler, because dialog button callbacks already run on the UI
							// thread.
							UCService.mPGM.mygroup_DeleteGroup( mPersonGroup );
							mDialog_Group_Popup.hide();
							
							mAdapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton( getResources().getString( R.string.tong_cancel ), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
			break;
			}
		}

	}

	public class CustomizeDialog_Edit extends Dialog implements android.view.View.OnClickListener{

		public CustomizeDialog_Edit(Context context, int theme) {
			super(context, theme);
			
		}

		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.dialog_editbox_bt_ok:
				break;
			case R.id.dialog_editbox_bt_cancel:
				break;
			}
		}
	}
	
	/**
	 * Dialog for choosing a group from a spinner for one person.
	 */
	public class CustomizeDialog_MoveGroup extends Dialog implements android.view.View.OnClickListener{
		
		person mPerson = null;

		public CustomizeDialog_MoveGroup(Context context, int theme) {
			super(context, theme);
			
	        this.setContentView(R.layout.dialog_move_group);

	        findViewById(R.id.dialog_move_group_bt_ok).setOnClickListener(this);
	        findViewById(R.id.dialog_move_group_bt_cancel).setOnClickListener(this);
		}
		
		/**
		 * Rebuilds the spinner adapter from mygroup_GetGroupNameList on each call, so the choices
		 * follow the groups as they are at that moment, and stores the person for the OK handler.
		 */
		public void UpdateSpinnerData( person _p ) {
			mPerson = _p;
			
			Spinner sp = (Spinner)findViewById(R.id.dialog_move_group_spin_group);  
			ArrayAdapter<String> aa = new ArrayAdapter<String>(lo_mygroup.this,  
			        android.R.layout.simple_spinner_item,  
			        UCService.mPGM.mygroup_GetGroupNameList());  
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			sp.setAdapter(aa);
		}
		
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.dialog_move_group_bt_ok:
				OnClickOKButton();
				mDialog_MoveGroup.hide();
				break;
			case R.id.dialog_move_group_bt_cancel:
				mDialog_MoveGroup.hide();
				break;
			}
		}

		void OnClickOKButton() {
			
		}
		
	}
	
	/**
	 * Single text-entry dialog shared by group creation (type 1) and renaming (type 2). mType
	 * starts at -1, so pressing OK before SetCustomTitle only clears the field and hides the
	 * dialog.
	 */
	public class CustomizeDialog_EditBox extends Dialog implements android.view.View.OnClickListener{
		int mType = -1;
		
		public CustomizeDialog_EditBox(Context context, int theme) {
			super(context, theme);
			
	        this.setContentView(R.layout.dialog_editbox);

	        findViewById(R.id.dialog_editbox_bt_ok).setOnClickListener(this);
	        findViewById(R.id.dialog_editbox_bt_cancel).setOnClickListener(this);
		}
		
		public void SetCustomTitle( int _type, String _title ) {
			mType = _type;
			TextView tv = (TextView)findViewById(R.id.dialog_editbox_tv_title);
			tv.setText(_title);
		}
		
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.dialog_editbox_bt_ok:
			{
				TextView tv = (TextView)findViewById(R.id.dialog_editbox_et_message);
	
				// Type 1 goes through OnClickOKButton to CreateGroup. Type 2 renames by passing
				// the current name taken from the group popup. The boolean result is ignored here:
				// the field is cleared and the dialog hidden whether or not creation succeeded.
				if (mType == 1)
					OnClickOKButton(tv.getText().toString());
				else if ( mType == 2 ) {
					UCService.mPGM.mygroup_ChangeGroupName( mDialog_Group_Popup.mPersonGroup.mName, tv.getText().toString() );
				}
				
				// Clearing the text means the next show of this reused instance starts empty; the
				// cancel branch does the same.
				tv.setText("");
				mDialog_EditBox.hide();
			}
			break;
			case R.id.dialog_editbox_bt_cancel:
			{
				TextView tv = (TextView)findViewById(R.id.dialog_editbox_et_message);
				tv.setText("");
				mDialog_EditBox.hide();
			}
			break;
			}
		}
		
		/**
		 * Returns true for any type other than 1, since only case 1 changes result.
		 */
		boolean OnClickOKButton( String _message) {
			boolean result = true;
			
			switch( mType ) {
			case 1: // Create Group
			{
				result = CreateGroup( _message );
			}
			break;
			}
			
			return result;
		}
		
		/**
		 * On success, UpdateGroupData posts REFRESH_DATA so the list redraws. On failure a
		 * tong_group_msg3 toast is shown and false is returned.
		 */
		boolean CreateGroup( String _name ) {
			boolean result = false;
			
			if ( UCService.mPGM.mygroup_AddGroup(_name) ) {
				UpdateGroupData();
				result = true;
			} else {
				Toast.makeText(lo_mygroup.this, getResources().getString(R.string.tong_group_msg3), Toast.LENGTH_SHORT).show();
			}
			
			return result;
		}
	}

	/**
	 * All four dialogs are created in onCreate and reused for the activity's lifetime.
	 */
	CustomizeDialog_MoveGroup mDialog_MoveGroup;
	CustomizeDialog_EditBox mDialog_EditBox;
	CustomizeDialog_Person_Popup mDialog_Person_Popup;
	CustomizeDialog_Group_Popup mDialog_Group_Popup;
	
	ExpandableListView mListView;
	my_person_group_adapter mAdapter;
	
	long mBackKeyCheck = 0;
	
	/**
	 * Handler message codes: REFRESH_DATA only redraws the list, and ENTRIES_ADDED also shows a
	 * toast.
	 */
	static final public int REFRESH_DATA = 0;
	
    public static final int ENTRIES_ADDED = 1;
    
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity, the main thread. That lets messages from other threads touch mAdapter and show
     * toasts safely on the UI.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case REFRESH_DATA:
        		{
	        		mAdapter.notifyDataSetChanged();
        		}
        		break;
        	case ENTRIES_ADDED:
        		{
        			mAdapter.notifyDataSetChanged();
        			Toast.makeText( lo_mygroup.this,  getResources().getString(R.string.tong_favourites_update), Toast.LENGTH_SHORT).show();
                }
                break;
        	}
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_mygroup);
        
        // The static reference lets UCService call UpdateGroupData and entriesAdded on this
        // instance until it is destroyed.
        UCService.mlo_mygroup = this; 
        
        // Only the person and group popups are pinned to the bottom of the screen; the edit box
        // and move-group dialogs keep the theme's default position.
        mDialog_Person_Popup = new CustomizeDialog_Person_Popup( this, R.style.Transparency_dialog );
        mDialog_Person_Popup.getWindow().setGravity(Gravity.BOTTOM);
        
        mDialog_Group_Popup = new CustomizeDialog_Group_Popup( this, R.style.Transparency_dialog );
        mDialog_Group_Popup.getWindow().setGravity(Gravity.BOTTOM);
        
        mDialog_EditBox = new CustomizeDialog_EditBox( this, R.style.Transparency_dialog );
        mDialog_MoveGroup = new CustomizeDialog_MoveGroup( this, R.style.Transparency_dialog );
        
        InitListView();
        InitButton();
    }

    // 버튼 관련한 것들 
    //
    void InitButton() {
        ((Button) findViewById(R.id.lo_mygroup_bt_message)).setOnClickListener(this);
        ((Button) findViewById(R.id.lo_mygroup_bt_memo)).setOnClickListener(this);
        ((Button) findViewById(R.id.lo_mygroup_bt_voice_message)).setOnClickListener(this);
        ((Button) findViewById(R.id.lo_mygroup_bt_delete)).setOnClickListener(this);
    }

    /**
     * Dispatches the action-layout buttons registered in InitButton.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lo_mygroup_bt_message:
        	OnClickButton_Message();
        	break;
        case R.id.lo_mygroup_bt_memo:
        	OnClickButton_Memo();
        	break;
        case R.id.lo_mygroup_bt_voice_message:
        	OnClickButton_VoiceMessage();
        	break;
        case R.id.lo_mygroup_bt_delete:
        	OnClickButton_Delete();
        	break;
        }
    }
    
    // Chatting
    void OnClickButton_Message() {
    	// The list string loses its first and last characters and every space, so a value like
    	// "[a@x, b@x]" becomes "a@x,b@x". An empty "[]" becomes "", and then nothing happens.
    	String _t = UCService.mPGM.mygroup_GetCheckJIDList();
    	_t = _t.substring( 1, _t.length() - 1 );
    	_t = _t.replaceAll( " ", "" );
    	
    	// With nothing checked this returns silently, while the memo button shows a tong_msg68
    	// toast in the same case.
    	if ( _t.length() > 0 ) {
    		String _roomid = UCService.mChattingMgr.GetRoomID(_t);
    		Intent intent = new Intent( this, lo_chatting.class );
    		intent.putExtra("roomid", _roomid);
    		intent.putExtra("key", _t);		// JID
    		startActivity(intent);
    	}
    }
    
    // Memo
    void OnClickButton_Memo() {
    	// Same stripping as OnClickButton_Message, giving a comma-joined JID list for the memo
    	// screen.
    	String _t = UCService.mPGM.mygroup_GetCheckJIDList();
    	_t = _t.substring( 1, _t.length() - 1 );
    	_t = _t.replaceAll( " ", "" );
    	
    	if ( _t.length() > 0 ) { 
	    	Intent intent = new Intent( this, lo_memo.class );
	        intent.putExtra( "checklist", _t );
	        intent.putExtra( "message", "" );
	        startActivity( intent );
    	} else
    		Toast.makeText(this, getResources().getString(R.string.tong_msg68), Toast.LENGTH_SHORT).show();
    }
    
    // Voice Message
    void OnClickButton_VoiceMessage() {
    	
    }
    
    // Delete
    void OnClickButton_Delete() {
    	UCService.mPGM.mygroup_DeleteCheckPerson();
    }
    
    void GetCheckList() {
    	
    }

    /**
     * Expands every group index from 0 to mMygroup.size() - 1. Because it is called from onResume,
     * every group shows expanded again each time the screen returns.
     */
    void OpenGroupExp() {
    	for( int x = 0; x < UCService.mPGM.mMygroup.size(); x++ ) {
    		mListView.expandGroup(x);
    	}
    }
    
    void InitListView() {
    	mListView = (ExpandableListView)findViewById(R.id.mygroup_main_listview);
    	mListView.setLongClickable(true);
    	
        // The adapter wraps the same mMygroup list that the click listeners index into, so list
        // group positions map straight onto that list.
        mAdapter = new my_person_group_adapter( this, UCService.mPGM.mMygroup );
        mListView.setScrollingCacheEnabled(false);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// Looks up the person through mMygroup by group and child position. The method
				// returns true even when p is null, so the click is always consumed.
				person_group pg = UCService.mPGM.mMygroup.get(groupPosition);
				person p = pg.mList.get(childPosition);
				if ( p != null ) {
					Intent intent = new Intent( lo_mygroup.this, lo_person_detail.class );
					intent.putExtra("jid", p.mJID );
					// Same install rule as the person popup's detail branch: false only for "N".
					if ( p.mUASetting.equals("N") )
						intent.putExtra("install", false );
					else
						intent.putExtra("install", true );		// 일단은 임시로 이렇게 처리해 놓음.
					lo_mygroup.this.startActivity( intent );
				}
				return true;
			}
		});
        
        mListView.setOnItemLongClickListener( new ExpandableListView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ExpandableListView list = (ExpandableListView) parent;
	            // The flat row position is converted to a packed position. The group index is
	            // taken from it for both row types, and only the person popup uses it.
	            long packedPosition = list.getExpandableListPosition(position);
	            final int groupPosition =
	                    ExpandableListView.getPackedPositionGroup(packedPosition);
	            // Person items open the person popup, group items the group popup
	            int type = ExpandableListView.getPackedPositionType(packedPosition);
	            switch (type) {
		            case ExpandableListView.PACKED_POSITION_TYPE_CHILD: // positions are people
		            	// getItem on the flat position yields the child object for child rows and
		            	// the group object for group rows, hence the casts to person and
		            	// person_group.
		            	person p = (person)parent.getAdapter().getItem(position);
		            	ShowPersonPopup( groupPosition, p );
		                break;
		            case ExpandableListView.PACKED_POSITION_TYPE_GROUP: // positions are groups
		            	person_group pg = (person_group)parent.getAdapter().getItem(position);
		            	// A group whose name equals the tong_msg80 string gets no popup, so it
		            	// cannot be renamed or deleted from here. The long press is still
		            	// consumed.
		            	if ( !pg.mName.equals(getResources().getString(R.string.tong_msg80)) )
		            		ShowGroupPopup( pg );
		            	break;
	            }				
			return true;
			}
		});
        
    }
    
    void ShowPersonPopup( int _grouppos, person _p ) {
    	mDialog_Person_Popup.SetPerson(_grouppos, _p);
    	mDialog_Person_Popup.show();
    }
    
    void ShowGroupPopup( person_group _pg ) {
    	mDialog_Group_Popup.SetGroup(_pg);
    	mDialog_Group_Popup.show();
    }
    
    /**
     * Message.obtain targets this handler, so REFRESH_DATA is processed on the UI thread. Any
     * exception from sendMessage is swallowed.
     */
    public void UpdateGroupData() {
    	try {
		    handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
    	} catch (Exception ex ) {
    	}
    }
    
    /**
     * Unlike UpdateGroupData, this does not catch exceptions.
     */
    public void entriesAdded() {
       // send a message to the handler so this can be handled in the UI thread
       handler.sendMessage(Message.obtain(handler, ENTRIES_ADDED));
     }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back sends a home intent instead of finishing, so this activity stays alive in its task.
        // Every other key falls through to the default handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }

	/**
	 * Menu item IDs added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	static final int OPTIONMENU_CHECK = 0;
	static final int OPTIONMENU_ADD_GROUP = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add( Menu.NONE, OPTIONMENU_CHECK, Menu.NONE, getResources().getString(R.string.tong_msg100) );
		menu.add( Menu.NONE, OPTIONMENU_ADD_GROUP, Menu.NONE, getResources().getString(R.string.tong_group_msg5) );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId() ) {
		case OPTIONMENU_CHECK:
		{
			OnClick_OptionItem_Check( item );
		}
		break;
		case OPTIONMENU_ADD_GROUP:
			OnClick_OptionItem_Add_Group();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Toggles check mode by flipping the static UCService.mMygroupCheck and the adapter's
	 * bShowCheck together, then redrawing and showing or hiding the action layout to match.
	 */
	void OnClick_OptionItem_Check( MenuItem item ) {
		LinearLayout ll = (LinearLayout)findViewById( R.id.lo_mygroup_action_layout );
		if( UCService.mMygroupCheck == true ) {
			UCService.mMygroupCheck = false;
        	mAdapter.bShowCheck = false;
            mAdapter.notifyDataSetChanged();
            ll.setVisibility(View.GONE);
		} else {
			UCService.mMygroupCheck = true;
        	mAdapter.bShowCheck = true;
            mAdapter.notifyDataSetChanged();
            ll.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Type 1 makes the edit box's OK button create a new group with the entered name.
	 */
	void OnClick_OptionItem_Add_Group( ) {
		mDialog_EditBox.SetCustomTitle(1, getResources().getString(R.string.tong_group_msg6));
		mDialog_EditBox.show();
	}

	@Override
	protected void onPause() {
		// mbRunning is false while paused and set back to true in onResume.
		UCService.mbRunning = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		// onCreate normally sets mAdapter, so this usually just refreshes. The null branch
		// rebuilds the adapter on the same mMygroup list.
		if ( mAdapter == null ) {
	        mAdapter = new my_person_group_adapter( this, UCService.mPGM.mMygroup );
	        mListView.setAdapter(mAdapter);
		} else
			mAdapter.notifyDataSetChanged();
		
		OpenGroupExp();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		UCService.mlo_mygroup = null;
		super.onDestroy();
	}

}
