/*
 * Runs the chat screen for one room: it shows the room's stored messages through a cursor-backed
 * adapter and sends text, invites, pictures, videos and voice recordings. Each outgoing item is
 * first written to the local store as "me" and then sent through UCService with the member tag
 * built in GetToTag. Media files are uploaded as multipart HTTP POSTs, and the text the server
 * returns becomes the message body. Service callbacks and upload progress reach the views through
 * posts to `handler`. The room id can be empty at start; it is then requested from the server, and
 * SetRoomID fills it in later. Voice messages in the list share one MediaPlayer, and a 200 ms tick
 * loop shows the time left.
 */
package com.sydedex.smartie.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.smartie.im.db.tbl_chattingmsg;
import com.sydedex.smartie.im.db.tbl_chattingroom;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class lo_chatting extends Activity  {
	CustomizeDialog_Media_Popup	mDialog_Media_Popup;
	CustomizeDialog_VoiceRecorder mDialog_Voice_Recorder;

	/**
	 * Request codes for startActivityForResult. SELECT_IMAGE to CAPTURE_VIDEO and VOICE_RECORD are
	 * also stored in mSelectFileType, which the upload reads later to choose the message type.
	 * CROP_FROM_CAMERA and EDIT_ROOM_INFO only route results.
	 */
	final private int			SELECT_IMAGE = 1;
	final private int			SELECT_VIDEO = 2;
	final private int			CAPTURE_IMAGE = 3;
	final private int			CAPTURE_VIDEO = 4;
	final private int			CROP_FROM_CAMERA = 5;
	final private int			EDIT_ROOM_INFO = 6;
	final private int			VOICE_RECORD = 7;
	/**
	 * Set by doCaptureImage before the camera starts. AR_CaptureImage reads it back, because the
	 * camera writes to this file and the result intent's data is not used.
	 */
	private Uri 				mImageCaptureUri;
	
	EditText 					mET_message;
	ListView					mListView;
	/**
	 * Comma-separated members taken from the "key" extra, or replaced by an invite or out message.
	 * GetToTag rebuilds mToTag from it.
	 */
	String						mJIDs;
	/**
	 * mRoomIndex stays empty until a room id is known, and most sending paths check its length.
	 * mToTag holds semicolon-separated "jid:name" entries.
	 */
	String						mRoomIndex = "",mToTag = "";
	String						mMyJID;
	ProgressBar					mSendFileProgress;
	
	String						mUploadPath = "";
	
	/**
	 * Starts as SELECT_IMAGE and is overwritten by each picker, camera or recorder path just
	 * before its file is chosen.
	 */
	int							mSelectFileType = SELECT_IMAGE;
			
	/**
	 * Message codes handled by `handler`. Arg1 carries the byte counts for PROGRESS_SETMAX and
	 * PROGRESS_SETDATA.
	 */
	public static final int		REFRESH_DATA	= 0;
	public static final int		PROGRESS_SETMAX	= 1;
	public static final int		PROGRESS_SETDATA	= 2;
	public static final int		PROGRESS_HIDE	= 3;
	public static final int		SENDFILE_FAILED	= 4;
	public static final int		RECORD_PLAY	= 5;
	public static final int		REFRESH_DATA_NOT_AUTO_SCROLL	= 6;		
	
	long						mLastDate = 0;
	/**
	 * Opened only once a room id is known. UpdateListViewData requeries it, and onDestroy closes
	 * it.
	 */
	Cursor						mCursor = null;
	ProgressDialog 				mLoadChattingDataProgress;
	
	chatting_item_adpater		mChattingItemAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_chatting);
		// Registers this screen so UCService callbacks reach it. onPause clears the reference and
		// onResume sets it again.
		UCService.mlo_chatting = this;
		Bundle b = getIntent().getExtras();
		mRoomIndex = b.getString("roomid");
		mJIDs = b.getString("key");
		// mToTag must be built before the room id request below, which sends it.
		GetToTag();
		// The storage must be initialised before getJID and the other getters are read.
		mStorage.init(getApplicationContext());
		mMyJID = mStorage.getJID();
		// SetDefaultRoomCount is called with the same room id again in onPause and onDestroy.
		UCService.mChattingMgr.SetDefaultRoomCount(mRoomIndex);
				
		mSendFileProgress = (ProgressBar) findViewById(R.id.lo_chatting_progressbar);
		
		// Both dialogs are created once and shown or hidden as needed, so their views and recorder
		// state live as long as the activity.
		mDialog_Media_Popup = new CustomizeDialog_Media_Popup(this, R.style.Transparency_dialog);
		mDialog_Media_Popup.getWindow().setGravity(Gravity.BOTTOM);	
		
		mDialog_Voice_Recorder = new CustomizeDialog_VoiceRecorder(this, R.style.Transparency_dialog);
		mDialog_Voice_Recorder.getWindow().setGravity(Gravity.BOTTOM);	
		// With cancel disabled, the only way to close the recorder is its own cancel or send
		// button. Both run ReleaseData.
		mDialog_Voice_Recorder.setCancelable(false);
		
		// Without a room id, the server is asked for one, and the answer comes back through
		// SetRoomID. With an id, GetToTag runs again; since it starts from an empty tag, the
		// result is the same.
		if ( mRoomIndex.length() <= 0 ) {
			UCService.XMPP_GetChattingRoomID(mToTag);
		} else {
			GetToTag();
		}
		mListView = (ListView) findViewById(R.id.lo_chatting_listview);
		// A cache colour hint of 0 is transparent. Together with the zero divider height, it
		// removes row separators and the scroll tint.
		mListView.setCacheColorHint(0);
		mListView.setDividerHeight(0);
		mListView.setLongClickable(true);
		SetListViewScroll();
		SetListViewClick();
		mET_message = (EditText) findViewById(R.id.lo_chatting_et_message);
		mET_message.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// A click in the input box posts REFRESH_DATA 500 ms later, which reloads the list
				// and scrolls to its last row.
				handler.sendEmptyMessageDelayed(REFRESH_DATA, 500);
			}
		});
		mET_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Every focus change, whether gained or lost, also schedules the delayed refresh
				// with scrolling.
				handler.sendEmptyMessageDelayed(REFRESH_DATA, 500);
				
			}
		});
		
		Button bt_send = (Button) findViewById(R.id.lo_chatting_bt_send);
		bt_send.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// Sending is ignored until a room id is known. The message goes into the local
				// store as "me" first (the server's count reply updates that row), then to the
				// server, then the list is refreshed and the input cleared.
				if ( mRoomIndex.length() > 0 ) {					
					String msg = mET_message.getText().toString();
					if ( msg.length() > 0 ) {
						// The sender string for text messages has the form "jid/resource:name",
						// while the invite, exit and upload paths use "jid:name".
						String _use = mStorage.getJID() + "/" + UCService.mResource + ":" + mStorage.getMyName();
						long time = System.currentTimeMillis();
						// One `time` value is used for both the stored row and the sent message,
						// so the two carry the same timestamp.
						UCService.mChattingMgr.InsertChattingData(mRoomIndex, mMyJID , "me", time, 1, "1", "me", "text", msg);
						UCService.XMPP_SendChatMessage(mRoomIndex, mToTag, _use, "text", msg, Long.toString(time));
						
						UpdateListViewData(true);
						mET_message.setText("");
					}
				}
			}
		});
		
		Button bt_edit_roominfo = (Button) findViewById(R.id.lo_chatting_bt_edit);
		bt_edit_roominfo.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				
				Intent intent = new Intent(lo_chatting.this, lo_chatroom_info.class);
				intent.putExtra("members", mStorage.getJID() + ":" + mStorage.getMyName() + ";" + mToTag);
				intent.putExtra("roomname", UCService.mChattingMgr.GetChattingRoomName(mRoomIndex));
				intent.putExtra("roomid", mRoomIndex);
				startActivityForResult(intent, EDIT_ROOM_INFO);
			}
		});
		 InitImageVideoButton() ;
		 
		 // mMediaPlayer is a field initialised at construction, so it already exists here. When a
		 // voice message ends, the shared player is reset, the playing row's views go back to the
		 // play icon, and the tracking fields are cleared, so the next click starts fresh.
		 mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            public void onCompletion(MediaPlayer mp) {
	            	mMediaPlayer.reset();
	            	mTV_PlayTime.setVisibility(View.GONE); 
	            	mIV_PlayTime.setImageResource(R.drawable.chat_voice_play);
	            	mCI_Play.mbPlaying = false;
	            	mCI_Play = null;
	            	mTV_PlayTime = null;
	    			mIV_PlayTime = null;
	            }
		 });	
		 
		 // The cursor and adapter are only built when the room id is known. Otherwise
		 // UpdateListViewData creates them on a later refresh.
		 if ( mRoomIndex.length() > 0 ) {
			 mCursor = UCService.mChattingMgr.GetChattingItemCursor(mRoomIndex);
			 mChattingItemAdapter = new chatting_item_adpater(this, mCursor, mStorage.getJID());
			 mListView.setAdapter(mChattingItemAdapter);
			 // These UCService calls run on a separate thread. A positive local unread count is
			 // sent with SendNoteChat1 as a decimal string, then the unread count is requested and
			 // a read notice is sent for the room.
			 Thread ThreadCheckNoteChat = new Thread(new Runnable() { 
					public void run() { 
						int _notrecvcount = UCService.mChattingMgr.GetNotrecvCount(mRoomIndex);
						if ( _notrecvcount > 0 ) {
							UCService.SendNoteChat1(mRoomIndex,Integer.toString(_notrecvcount));
						}
						UCService.SendGetChattingNotRecvCount(mRoomIndex);
						UCService.XMPP_SendChatRead(mRoomIndex);
					} 
				}); 
			 ThreadCheckNoteChat.start();
		 }		 
		 
		 // Built here as a spinner with a fixed message, and not shown by the code in this class.
		 mLoadChattingDataProgress = new ProgressDialog(this);
		 mLoadChattingDataProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	     mLoadChattingDataProgress.setMessage("데이터 로딩중...");
	}
	void SetListViewScroll() {

	}
	void SetListViewClick() {
		// A video row opens an external viewer, and a "Record" row toggles playback. Rows of other
		// types do nothing on click.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's item is its cursor on this row. A row that is playing keeps its item
				// (found by recvdate, which is unique), so a second click stops it.
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
				long _recvdate = c.getLong(c.getColumnIndex("recvdate"));
				chatting_item ci = (mCI_Play != null && mCI_Play.mRecvDate == _recvdate) ? mCI_Play : new chatting_item(0,
						c.getString(c.getColumnIndex("fromjid")), c.getString(c.getColumnIndex("fromname")), _recvdate,
						c.getLong(c.getColumnIndex("readdate")), c.getString(c.getColumnIndex("msgtype")),
						c.getString(c.getColumnIndex("message")), c.getInt(c.getColumnIndex("notrecvcount")),
						c.getInt(c.getColumnIndex("senderror")));
				if ( ci.mMsgType.equals("video") ) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The row's message text, which for media is the upload server's reply, is
					// parsed as the video's URI.
					i.setDataAndType(Uri.parse(ci.mMessage), "video/*");     
					startActivity(i);
				}
				else if ( ci.mMsgType.equals("Record") ) {
					try {
						// mbPlaying can only be true when ci is mCI_Play, so this branch stops the
						// row that was clicked a second time.
						if ( ci.mbPlaying ) {
							mMediaPlayer.stop();
							mMediaPlayer.reset();
							
							mCI_Play.mbPlaying = false;
							mTV_PlayTime.setVisibility(View.GONE); 
							mIV_PlayTime.setImageResource(R.drawable.chat_voice_play);
						} else {						
							// A different row is playing: it is stopped and its views restored
							// before the shared player is reused. The player must be reset before
							// setDataSource can be called again.
							if ( mMediaPlayer.isPlaying() ) {
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								mCI_Play.mbPlaying = false;
								mTV_PlayTime.setVisibility(View.GONE); 
								mIV_PlayTime.setImageResource(R.drawable.chat_voice_play);								
							} 
							// prepare() is synchronous, so the click blocks until the audio source
							// is ready.
							mMediaPlayer.setDataSource(ci.mMessage);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							
							ci.mbPlaying = true;
							mCI_Play = ci;
							// The countdown and icon views are found by tag inside the clicked
							// row's view. They are kept so the tick loop and the completion
							// listener can update them.
							mTV_PlayTime = (TextView) v.findViewWithTag("playtime");
							mTV_PlayTime.setVisibility(View.VISIBLE);
							
							mIV_PlayTime = (ImageView) v.findViewWithTag("icon");
							mIV_PlayTime.setImageResource(R.drawable.chat_voice_stop);
							
							// Starts the 200 ms tick loop in mPlayTimeHandler, which keeps the
							// remaining-time label current.
							mPlayTimeHandler.sendEmptyMessageDelayed(0, 200);
						}
					} catch (Exception e) {
						
					}
				} 
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves long clicks unconsumed.
				return false;
			}
		});
	}
	
	/**
	 * Joins the comma entries of mJIDs with ';'. An entry without ':' gets ":" plus its name from
	 * UCService.GetPersonName. For example, "a@x,b@x:Bob" gives "a@x:<name of a@x>;b@x:Bob".
	 */
	void GetToTag() {
		mToTag = "";
		String [] _t = mJIDs.split(",");
		for ( int x = 0 ; x < _t.length ; x++ ) {
			if ( x != 0 )
				mToTag += ";";
			mToTag += _t[x];	
			if ( _t[x].contains(":") == false ) {
				mToTag += ":";
				mToTag += UCService.GetPersonName(_t[x]);
			}
				
		}
	}
	/**
	 * Called back with the room id the server assigned. The room is stored locally with the
	 * current member tag before its name is read for the title. The reply arrives on the listener
	 * thread, so the work is handed to the UI thread.
	 */
	public void SetRoomID(final String _id) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() { public void run() { SetRoomID(_id); } });
			return;
		}
		mRoomIndex = _id;
		UCService.mChattingMgr.InsertChattingRoom(_id, mToTag);
		String _title = UCService.mChattingMgr.GetChattingRoomName(mRoomIndex);
		
		// Titles with more than two comma-separated names are shortened. "a,b,c,d" becomes "a,b "
		// plus tong_msg113, " 2" and tong_msg114, where 2 is the count of names beyond the first
		// two.
		String [] _member = _title.split(",");
		if ( _member.length > 2 )
			_title = String.format("%s,%s %s %d%s",_member[0],_member[1],getResources().getString(R.string.tong_msg113),(_member.length - 2),getResources().getString(R.string.tong_msg114));
		// An empty room name falls back to the generic R.string.message title.
		if ( _title.length() <= 0 ) {
			((TextView)findViewById(R.id.lo_chatting_tv_title)).setText(getResources().getString(R.string.message));
		} else {
			((TextView)findViewById(R.id.lo_chatting_tv_title)).setText(_title);
		}
	}
	public void SetRoomIDError() {
		
	}
	
	public void RecvSendError(String _reson) {
		
	}
	public void RecvRoomAliasPacket(boolean _result,String _alias,String _msg) {
		
	}
	
	/**
	 * This Handler is created with the activity on the main thread, so the views are touched there
	 * even when messages come from the upload or from service callbacks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	            case REFRESH_DATA: {
	            	UpdateListViewData(true);	            
	                break;
	            }
	            case REFRESH_DATA_NOT_AUTO_SCROLL: {
	            	UpdateListViewData(false);	            
	                break;
	            }
	            case PROGRESS_SETMAX: {
	            	mSendFileProgress.setVisibility(View.VISIBLE);
	            	// arg1 is the file's byte total, so each PROGRESS_SETDATA arg1 (bytes sent so
	            	// far) fills the bar in proportion.
	            	mSendFileProgress.setMax(msg.arg1);
	            	mSendFileProgress.setProgress(0);
	            	break;
	            }
	            case PROGRESS_SETDATA: {
	            	mSendFileProgress.setProgress(msg.arg1);
	            	break;
	            }
	            case PROGRESS_HIDE: {
	            	mSendFileProgress.setVisibility(View.GONE);
	            	break;
	            }
	            case SENDFILE_FAILED: {
	            	mSendFileProgress.setVisibility(View.GONE);
	            	Toast.makeText(lo_chatting.this, getResources().getString(R.string.tong_msg61), Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            case RECORD_PLAY: {
	            	// The completion listener sets mTV_PlayTime to null, so a late tick after
	            	// playback ends must be skipped.
	            	if ( mTV_PlayTime != null )
	            		mTV_PlayTime.setText(getTime(mMediaPlayer.getDuration()-mMediaPlayer.getCurrentPosition()));
	            	break;
	            }
			}
		}	
	};
	
	/**
	 * Both receivers post to `handler` instead of touching the list, so they may be called from
	 * any thread.
	 */
	public void RecvRefresh(boolean _autoscroll) {
		if (_autoscroll == true )
			handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
		else
			handler.sendMessage(Message.obtain(handler, REFRESH_DATA_NOT_AUTO_SCROLL));
	}
	public void RecvMessage(String _jid,String _name, long _date, String _msgtype, String msg,String _group) {
		// An invite replaces the member list with _group, and an out message does so only when
		// _group is non-empty. Both rebuild mToTag. Every message type then triggers a scrolling
		// refresh.
		if (_msgtype.equals("invite")) {
			mJIDs = _group;
			GetToTag();
		} else if ( _msgtype.equals("out")) {
			if ( _group.length() > 0 ) {
				mJIDs = _group;
				GetToTag();				
			}
		}
		handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
	}
	
	/**
	 * Uploads the file last saved in mStorage to the path the server supplied, using the current
	 * mSelectFileType.
	 */
	public void RecvUploadPath(String _path) {
		mUploadPath = _path;
		HttpFileUpload(mUploadPath, "", mStorage.getSendImagePath());
	}
	
	/**
	 * Although declared here, this field initialiser runs at construction, before onCreate calls
	 * init.
	 */
	GlobalStorage 				mStorage = new GlobalStorage();
	@Override
	protected void onDestroy() {
		// The dialogs are dismissed before the activity goes away, so their windows are not left
		// attached to a finished activity.
		UCService.mlo_chatting = null;
		UCService.mChattingMgr.SetDefaultRoomCount(mRoomIndex);
		if ( mCursor != null )
			mCursor.close();
		mDialog_Media_Popup.dismiss();
		mDialog_Voice_Recorder.dismiss();		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// mbRunning is cleared here and set again in onResume, in step with the mlo_chatting
		// registration.
		UCService.mbRunning = false;
		UCService.mlo_chatting = null;
		UCService.mChattingMgr.SetDefaultRoomCount(mRoomIndex);
		super.onPause();
	}
	
	/**
	 * Requeries the open cursor, or opens one if none exists yet. The existing adapter is
	 * notified, or an adapter is created the first time a cursor is available. With _reposition
	 * set, the last row is selected; for 12 rows that is position 11.
	 */
	void UpdateListViewData(boolean _reposition) {
		if ( mCursor != null ) {
			mCursor.requery();
		} else {
			mCursor = UCService.mChattingMgr.GetChattingItemCursor(mRoomIndex);
		}
		
		if ( mChattingItemAdapter != null ) {
			mChattingItemAdapter.notifyDataSetChanged();
			if ( _reposition ) {
				mListView.setSelection(mChattingItemAdapter.getCount()-1);
			}
		} else {
			if ( mCursor != null ) {
				mChattingItemAdapter = new chatting_item_adpater(this, mCursor, mStorage.getJID());
				mListView.setAdapter(mChattingItemAdapter);
				if ( _reposition ) {
					mListView.setSelection(mChattingItemAdapter.getCount()-1);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		UCService.mlo_chatting = this;
		// A read notice for the room is sent on a new thread each time the screen comes back to
		// the front.
		Thread ThreadCheckNoteChat = new Thread(new Runnable() { 
            public void run() { 
				UCService.XMPP_SendChatRead(mRoomIndex);
            } 
        }); 
		ThreadCheckNoteChat.start();
		
		// Refreshes only once a cursor exists. Before that, onCreate or a later refresh builds it.
		if ( mCursor != null ) {
			UpdateListViewData(true);
		}
		
		// Uses the same title rule as SetRoomID: more than two names are shortened, and an empty
		// name falls back to R.string.message.
		String _title = UCService.mChattingMgr.GetChattingRoomName(mRoomIndex);
		String [] _member = _title.split(",");
		if ( _member.length > 2 )
			_title = String.format("%s,%s %s %d%s",_member[0],_member[1],getResources().getString(R.string.tong_msg113),(_member.length - 2),getResources().getString(R.string.tong_msg114));
		if ( _title.length() <= 0 ) {
			((TextView)findViewById(R.id.lo_chatting_tv_title)).setText(getResources().getString(R.string.message));
		} else {
			((TextView)findViewById(R.id.lo_chatting_tv_title)).setText(_title);
		}
		super.onResume();
	}	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
			if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) { 
		} else { 
		} 
	} 
	
	/**
	 * Bottom popup with five media choices. Each choice hides the dialog rather than dismissing
	 * it, because the same instance is shown again from the about button.
	 */
	public class CustomizeDialog_Media_Popup extends Dialog implements View.OnClickListener  {
		public CustomizeDialog_Media_Popup(Context context,int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_chatting_media_popup);
			
			findViewById(R.id.chatting_media_popup_fromreal_picture).setOnClickListener(this);
			findViewById(R.id.chatting_media_popup_fromreal_video).setOnClickListener(this);
			
			findViewById(R.id.chatting_media_popup_from_picture).setOnClickListener(this);
			findViewById(R.id.chatting_media_popup_from_video).setOnClickListener(this);
			
			findViewById(R.id.chatting_media_popup_voice).setOnClickListener(this);
		}
		
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.chatting_media_popup_fromreal_picture:
				doCaptureImage();
				// The picker or camera intent is started before the popup is hidden. Its result
				// comes back through onActivityResult.
				mDialog_Media_Popup.hide();
				break;				
			case R.id.chatting_media_popup_fromreal_video:
				doCaptureVideo();
				mDialog_Media_Popup.hide();
				break;
				
			case R.id.chatting_media_popup_from_picture:
				doSelectImage();
				mDialog_Media_Popup.hide();
				break;
			case R.id.chatting_media_popup_from_video:
				doSelectMovie();
				mDialog_Media_Popup.hide();
				break;
			case R.id.chatting_media_popup_voice:
				mDialog_Media_Popup.hide();
				// The voice choice swaps this popup for the recorder dialog.
				mDialog_Voice_Recorder.show();
				break;				
			}
		}
	}
	
	
	/**
	 * The recorder moves through three flags. mbRecording is set while audio is captured, mbRec
	 * once a take exists (then the round button previews it), and mbPlay while that preview plays.
	 * ReleaseData returns all three to false.
	 */
	public class CustomizeDialog_VoiceRecorder extends Dialog implements View.OnClickListener  {
		boolean 	mbRec = false;
		boolean 	mbRecording = false;
		boolean 	mbPlay = false;
		Button 		mBT_Send = null;
		ImageButton mBT_Rec = null;
		ProgressBar mPB_play = null;
		
		/**
		 * A separate player is used for previews, so it never disturbs mMediaPlayer, which plays
		 * messages in the list.
		 */
		MediaPlayer c_mMediaPlayer = new MediaPlayer();
		
		CfxAudioRecorder mAudioRecorder = new CfxAudioRecorder();
		
		public CustomizeDialog_VoiceRecorder(Context context,int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_voice_record);
			
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Stretches the dialog to the full screen width.
            params.width = WindowManager.LayoutParams.FILL_PARENT;
            getWindow().setAttributes(params);
            
            mBT_Send = (Button) findViewById(R.id.dialog_voice_record_bt_send);
            // The send button stays invisible until a take has been recorded.
            mBT_Send.setVisibility(View.INVISIBLE);
            mBT_Send.setOnClickListener(this);
             
            mBT_Rec = (ImageButton) findViewById(R.id.dialog_voice_record_bt_rec);
            mBT_Rec.setOnClickListener(this);
            
            mPB_play = (ProgressBar) findViewById(R.id.dialog_voice_record_progressbar);
            mPB_play.setVisibility(View.GONE);
            
            findViewById(R.id.dialog_voice_record_bt_cancel).setOnClickListener(this);            
		}
		
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {			
			case R.id.dialog_voice_record_bt_cancel:
				ReleaseData(true);
				mDialog_Voice_Recorder.hide();
				break;
			case R.id.dialog_voice_record_bt_rec:
				OnClickRec();
				break;
			case R.id.dialog_voice_record_bt_send:
				OnClickSend();
				mDialog_Voice_Recorder.hide();
				break;
			}
		}
		
		void OnClickSend() {
			// VOICE_RECORD marks the upload as a voice recording. The file is kept (ReleaseData(false))
			// because the upload still reads it.
			mSelectFileType = VOICE_RECORD;
			mStorage.setSendImagePath(mAudioRecorder.path);
			ReleaseData(false);
			// Recordings go to the configured upload URL, not a path received through
			// RecvUploadPath.
			HttpFileUpload(mStorage.getFileUploadUrl(), "", mStorage.getSendImagePath());
		}
		
		/**
		 * One button, three roles. Before any take it starts or stops recording. After a take it
		 * starts or stops the preview.
		 */
		void OnClickRec() {
			try {
				if ( mbRec ) {
					if ( mbPlay ) {
						c_mMediaPlayer.stop();
						c_mMediaPlayer.reset();
						mBT_Rec.setImageResource(R.drawable.chat_button_play);
						
						mPB_play.setProgress(0);
						mbPlay = false;
					} else {
							// The player was reset after the last stop or completion, so a new
							// data source can be set for each preview.
							c_mMediaPlayer.setDataSource(mAudioRecorder.path);
							c_mMediaPlayer.prepare();
							
							mPB_play.setVisibility(View.VISIBLE);
							// Duration and position are both in milliseconds, so the progress
							// bar's max matches what the tick loop writes.
							mPB_play.setMax(c_mMediaPlayer.getDuration());
							c_mMediaPlayer.start();
							mBT_Rec.setImageResource(R.drawable.chat_button_stop);
							mbPlay = true;
							
							c_mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mBT_Rec.setImageResource(R.drawable.chat_button_play);
									mbPlay = false;
							        c_mMediaPlayer.reset();
							        mPB_play.setProgress(0);
								}
					        });
							// Starts the 200 ms progress loop, which ends by itself once the
							// preview stops playing.
							mProgressHandler.sendEmptyMessageDelayed(0, 200);
					}
				} else {
					if ( mbRecording ) {
						mAudioRecorder.stop();
				    	mbRecording = false;
				    	mBT_Send.setVisibility(View.VISIBLE);
				    	mBT_Rec.setImageResource(R.drawable.chat_button_play);
				    	mbRec = true;
					} else {						
						// The current time in milliseconds is passed to the recorder as the take's
						// name.
						mAudioRecorder.SetRecPath(String.valueOf(System.currentTimeMillis()));
						mAudioRecorder.start();
						mbRecording = true;
						mBT_Rec.setImageResource(R.drawable.chat_button_stop);
					}					
				}
			} catch  (Exception e) {				
			}
		}
		//pogress
		Handler mProgressHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Reschedules itself only while the preview is playing, so stopping or completing
				// playback ends the loop.
				if ( c_mMediaPlayer != null && c_mMediaPlayer.isPlaying() )  {
					mPB_play.setProgress(c_mMediaPlayer.getCurrentPosition());
					mProgressHandler.sendEmptyMessageDelayed(0, 200);
				}
			}
		};
		
		/**
		 * Returns the dialog to its initial record state. The cancel button passes true, so the
		 * recorded file is deleted. The file is deleted only when mAudioRecorder.path is non-empty
		 * and the file exists.
		 */
		void ReleaseData(boolean _deletefile) {
			mAudioRecorder.stop();
			mbRec = false;
			mbRecording = false;
			mbPlay = false;
			
			if (c_mMediaPlayer.isPlaying()) {
				c_mMediaPlayer.stop();
		        c_mMediaPlayer.reset();
			}
			mPB_play.setProgress(0);
			mPB_play.setVisibility(View.GONE);
			mBT_Send.setVisibility(View.INVISIBLE);
			mBT_Rec.setImageResource(R.drawable.chat_button_record);
			
			if ( _deletefile && mAudioRecorder.path.length() > 0 ) {
				File f = new File(mAudioRecorder.path);
				if ( f.exists() ) 
					f.delete();
			}			
		}
	}
	
	void InitImageVideoButton() {
		// The about button is the only way the code here opens the media popup.
		ImageButton ib = (ImageButton)findViewById(R.id.lo_chatting_bt_about);
		ib.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				mDialog_Media_Popup.show();
			}
		});
		
	}
	private void doSelectImage() {
		Intent i;
		i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			// mSelectFileType is set before launching because the upload reads it after the result
			// arrives. If no picker app exists, the stack trace is printed and nothing else
			// happens.
			mSelectFileType = SELECT_IMAGE;
			startActivityForResult(i, SELECT_IMAGE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void doSelectMovie() {
		Intent i;
		i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("video/*");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			mSelectFileType = SELECT_VIDEO;
			startActivityForResult(i, SELECT_VIDEO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void doCaptureVideo() {
		mSelectFileType = CAPTURE_VIDEO;
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, CAPTURE_VIDEO);
	}
	
	private void doCaptureImage() {
		mSelectFileType = CAPTURE_IMAGE;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo goes to "tmp_<millis>.jpg" in the external storage root. With EXTRA_OUTPUT
		// set, the camera writes there, which is why the result is read from mImageCaptureUri.
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, CAPTURE_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped, so nothing is uploaded or changed.
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
			case SELECT_IMAGE:
				AR_SelectImage(data);
				break;
			case SELECT_VIDEO:
				AR_SelectVideo(data);
				break;
			case CAPTURE_IMAGE:
				AR_CaptureImage(data);
				break;
			case CAPTURE_VIDEO:
				AR_CaptureVideo(data);
				break;
			case CROP_FROM_CAMERA:
				AR_CropImage(data);
				break;
			case EDIT_ROOM_INFO:
				AR_EditRoomInfo(data);
				break;
		}
	}
	
	
	/**
	 * A type of 1 means leaving the room. The local room and its messages are deleted, an exit
	 * message is sent, and the screen closes. Any other type is an invite carrying extra members.
	 */
	void AR_EditRoomInfo(Intent _data) {
		int _type = _data.getExtras().getInt("type");
		if ( _type == 1 ) {
			tbl_chattingroom.Delete(this,mRoomIndex);
			tbl_chattingmsg.Delete(this,mRoomIndex);
			
			long time = System.currentTimeMillis();

			String _use = mStorage.getJID() + ":" + mStorage.getMyName();
			UCService.XMPP_SendExitChatMessage(mRoomIndex, _use, Long.toString(time));
			finish();
		} else {
			String _members = _data.getExtras().getString("members");
			String _use = mStorage.getJID() + ":" + mStorage.getMyName();
			long time = System.currentTimeMillis();
			
			// A separator is added unless the tag already ends with ';'. An empty mToTag gives -1
			// on both sides, so "b:B;c:C" is appended to it without one. "a:A" plus "b:B;c:C"
			// gives "a:A;b:B;c:C".
			if ( mToTag.lastIndexOf(";") == mToTag.length() -1 ) {
				mToTag += _members;
			} else {
			    mToTag += ";" + _members;
			}
			
			// The invite is sent with the extended tag, so every member receives the new list.
			UCService.XMPP_SendChatMessage(mRoomIndex, mToTag, _use, "invite", "", Long.toString(time));
			
			// build the display names of the invited members
			String _names = "";
			String[] tg = _members.split(";");
			boolean _first = true;
			// Every entry must contain ':', since element 1 of the split is read. For "b:B;c:C",
			// _names becomes "B,C" followed by tong_msg62.
			for ( String _t : tg ) {
				String[] _name = _t.split(":");
				if ( _first == false )
					_names += ",";
				else
					_first = false;
				_names += _name[1];
			}
			_names += getResources().getString(R.string.tong_msg62);
			// The room is stored again with the new tag before the local invite row is added and
			// the list refreshed.
			UCService.mChattingMgr.InsertChattingRoom(mRoomIndex, mToTag);
			UCService.mChattingMgr.InsertChattingData(mRoomIndex, mMyJID ,"me", time, 1, "1", "me", "invite", _names);
			handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
		}
		
	}
	
	void AR_CropImage(Intent _data) {
		
	}
	
	/**
	 * Gallery picks return a content URI, which getPath resolves to a file path before upload.
	 */
	void	AR_SelectImage(Intent _data) {
		Uri uri = _data.getData();
		mStorage.setSendImagePath(getPath(uri));
		HttpFileUpload(mStorage.getFileUploadUrl(), "", mStorage.getSendImagePath());
	}
	void	AR_SelectVideo(Intent _data) {
		Uri uri = _data.getData();
		mStorage.setSendImagePath(getPath(uri));	
		HttpFileUpload(mStorage.getFileUploadUrl(), "", mStorage.getSendImagePath());
	}
	void	AR_CaptureImage(Intent _data) {		
		// The captured photo is read from the file chosen in doCaptureImage.
		mStorage.setSendImagePath(mImageCaptureUri.getPath());
		HttpFileUpload(mStorage.getFileUploadUrl(), "", mStorage.getSendImagePath());
	}
	void AR_CaptureVideo(Intent _data) {
		Uri uri = _data.getData();
		mStorage.setSendImagePath(getPath(uri));
		HttpFileUpload(mStorage.getFileUploadUrl(), "", mStorage.getSendImagePath());
	}
			
	@SuppressLint("NewApi")
	int getPhotoOrientationDegree(String filepath) {
		int result = -1;
		
		ExifInterface exif = null;        	
		try {
		    exif = new ExifInterface(filepath);
		} catch (IOException e) {
		    return result;
		}

		result = 0;
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			
			if (orientation != -1) {
		        // We only recognize a subset of orientation tag values
		        switch (orientation) {
		            case ExifInterface.ORIENTATION_ROTATE_90:
		            	result = 90;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_180:
		            	result = 180;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_270:
		            	result = 270;
		                break;
		        }
		    }
		}
		return result;
	}
	
	/**
	 * Rotates around the bitmap's centre into a new bitmap and recycles the source when a new one
	 * was made. A zero angle or a null bitmap returns the input unchanged, and running out of
	 * memory returns null.
	 */
	public Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
	    if ( degrees != 0 &&  bitmap != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);                
	        try {
	            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	            if (bitmap != rotated) {
	                bitmap.recycle();
	                bitmap = rotated;
	            }
	        } catch (OutOfMemoryError ex) {
	            // No memory to rotate.
	            return null;
	        }
	    }
	    
	    return bitmap;
	}
	/**
	 * Reads the MediaStore DATA column of the first row. managedQuery ties the cursor to this
	 * activity's lifecycle, so it is not closed here.
	 */
	private String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);	    
	    int column_index = cursor
	    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();	    
	    return cursor.getString(column_index);
	} 
	private URL connectUrl;
	
	// 파일 첨부
	private FileInputStream mFileInputStream = null;
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	String boundary = "*****";
	/**
	 * Uploads one file as a multipart POST and, unless the server answers with the failure text,
	 * posts the returned body as a chat message of the kind set in mSelectFileType. Progress and
	 * results go through handler, so the views are only touched on the handler's thread. Any
	 * exception (an HTTP error status too) ends the upload with the failure message.
	 */
	private void HttpFileUpload(String urlString, String params, String _fileName) {
		try {
			connectUrl = new URL(urlString);
			// Splits the full path. "/sdcard/DCIM/a.jpg" gives _path "/sdcard/DCIM", _name
			// "a.jpg", type "jpg" (the last three characters) and _onlyname "a".
			int slashIndex = _fileName.lastIndexOf("/");
			String _path = _fileName.substring(0, slashIndex);
			String _name = _fileName.substring(slashIndex+1, _fileName.length());
			String type = _name.substring(_name.length() - 3);
			String _onlyname = _name.substring(0, _name.lastIndexOf("."));
			String sfilepath = "";
			if ( mSelectFileType == SELECT_IMAGE || mSelectFileType == CAPTURE_IMAGE ) {
				// Only gallery and camera images (SELECT_IMAGE and CAPTURE_IMAGE) over 1,500,000 bytes are shrunk.
				// Smaller images, videos and voice recordings are sent as they are.
				if ( new File(_fileName).length() > (1500 * 1000) ) {
					// An oversized image is decoded with inSampleSize 3, turned upright by its
					// EXIF angle, and scaled again to a third of each side (1200x900 becomes
					// 400x300). It is saved beside the original as "<name>_t.<type>", and that
					// copy is streamed instead.
					int degree = getPhotoOrientationDegree(_fileName);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 3;
					Bitmap src = BitmapFactory.decodeFile(_fileName, options);
					Bitmap RotateSrc = getRotatedBitmap(src,degree);
					
					int w = RotateSrc.getWidth()/3;
					int h = RotateSrc.getHeight()/3;
					try {
						sfilepath =  _path + "/" + _onlyname + "_t." + type;
						String sfilename =  _onlyname + "_t." + type;
						Bitmap resized = Bitmap.createScaledBitmap(RotateSrc, w, h, true);
						SaveBitmapToFileCache(resized, sfilepath);
						mFileInputStream = new FileInputStream(new File(_path, sfilename));
						
					} catch (Exception e) {
					}
				} else {
					mFileInputStream = new FileInputStream(new File(_path, _name));
				}
			} else {
				mFileInputStream = new FileInputStream(new File(_path, _name));
			}
			
			
			HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn .setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The body is one multipart part named "uploadfile", framed by the "*****" boundary.
			// Its filename is always "aaa" plus the extension, whatever the local name.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
 			dos.writeBytes("Content-Disposition: form-data; name=\"uploadfile\";filename=\"" + "aaa" + "." + type + "\"" + lineEnd);
 			dos.writeBytes(lineEnd);
			// 이미지를 읽을 bytebuffer 설정
			int bytesAvailable = mFileInputStream.available();
			int sendTotal = 0;
			handler.sendMessage(Message.obtain(handler, PROGRESS_SETMAX, bytesAvailable, 0));
			
			int maxBufferSize = 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			// 이미지를 읽어오고 파일을 쓴다.
			// read 는 읽은 글자수를 반환... 
			int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			// For a 2500-byte file, the reads return 1024, 1024 and 452 bytes. available() then
			// gives 0, so a zero-length read returns 0 and the loop ends.
			while (bytesRead > 0) {				
				dos.write(buffer, 0, bytesRead);
				sendTotal += bytesRead;
				handler.sendMessage(Message.obtain(handler, PROGRESS_SETDATA, sendTotal, 0));
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 
			}
			
			dos.writeBytes(lineEnd);
			// The closing boundary "--*****--" ends the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			mFileInputStream.close(); 
			dos.flush(); // finish upload...
			// 업로드 후 서버의 response를 가져온다.
			InputStream is = conn.getInputStream();  
			StringBuffer b =new StringBuffer();
			// The whole response is read one byte at a time, and each byte is appended as one
			// char.
			for (int ch = 0; (ch = is.read()) != -1;) {
			    b.append((char) ch); 
			}
			dos.close();
			// Only this exact reply counts as failure. Otherwise the first 16 characters are
			// dropped and all CRLFs removed, and the rest becomes the message body.
			if ( b.toString().equals("#UPLOAD:fail...\r\n") ) {
				handler.sendMessage(Message.obtain(handler, SENDFILE_FAILED, 0, 0));
			} else {
			
				handler.sendMessage(Message.obtain(handler, PROGRESS_HIDE, 0, 0));
				
				String resul = b.toString().substring(16).replace("\r\n", "");

				String _use = mStorage.getJID() + ":" + mStorage.getMyName();
				long time = System.currentTimeMillis();
				
				String SendFileType = "";
				// Picker codes map to message types. Any other value leaves the type empty.
				switch (mSelectFileType) {
					case SELECT_IMAGE:	SendFileType = "image";	break;
					case SELECT_VIDEO:	SendFileType = "video";	break;
					case CAPTURE_IMAGE:	SendFileType = "image";	break;
					case CAPTURE_VIDEO:	SendFileType = "video";	break;
					case VOICE_RECORD:	SendFileType = "Record";	break;
				}
				
				//여기서 자신의 채팅로그를 올리자
				UCService.mChattingMgr.InsertChattingData(mRoomIndex, mMyJID ,"me", time, 1, "1", "me", SendFileType, resul);
				
				// The sender string here has the form "jid:name". Every member in mToTag receives
				// the media message with the same timestamp as the stored row.
				UCService.XMPP_SendChatMessage(mRoomIndex, mToTag, _use, SendFileType, resul, Long.toString(time));
				
				handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
			}

			try {
				// sfilepath is set only when a resized copy was made, so only that temporary copy
				// is deleted and the user's original stays.
				if ( sfilepath.length() > 0 ) {
					File f = new File(sfilepath);
					if ( f.exists() )
						f.delete();
				}
			}
			catch ( Exception e ) {
				
			}
		} catch (Exception e) {
			// Any exception, including a failed response read, hides the progress bar and shows
			// the failure toast.
			handler.sendMessage(Message.obtain(handler, SENDFILE_FAILED, 0, 0));
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100, creating the file if needed. Errors are printed,
	 * and the stream is always closed in finally.
	 */
	private void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath)  {
		File fileCacheItem = new File(strFilePath);
		OutputStream out = null;
		try  	{  		
			fileCacheItem.createNewFile();  		
			out = new FileOutputStream(fileCacheItem);  		
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);  	
			}  	
		catch(Exception e){  		
			e.printStackTrace();  	
		}  	
		finally {  		
			try  		{  		
				if (out != null)
					out.close();  	
			}  	
			catch (IOException e) {  		
				e.printStackTrace();  	
			}  
		}  	
	}
	
	
	// Player
	private String getTime(int millieconds) {
	    // Milliseconds are turned into whole seconds wrapped below one hour, then split into
	    // minutes and seconds. 83500 ms gives "01:23", and 3700000 ms wraps to 100 s, giving
	    // "01:40".
	    int seconds = millieconds / 1000 % 3600;
	    int sec = seconds % 60;
	    int min = seconds / 60;
	    return String.format("%2s:%2s", addZero(min), addZero(sec));
	}

	private String addZero(int time) {
	    // Pads values below 10 with a leading zero, so 7 becomes "07". Values are at most 59 here,
	    // so the %2s format never adds padding.
	    if (time < 10) {
	        return "0" + time;
	    }
	    return String.valueOf(time);
	}
	/**
	 * Shared player for voice messages in the list. Its completion listener is set in onCreate.
	 */
	MediaPlayer 				mMediaPlayer = new MediaPlayer();

	/**
	 * These three always describe the row currently playing. They are set together on a click and
	 * cleared together when playback completes.
	 */
	chatting_item 				mCI_Play = null;
	TextView		mTV_PlayTime = null;
	ImageView		mIV_PlayTime = null;
	
	Handler mPlayTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// While the list player is playing, asks `handler` for a RECORD_PLAY update every 200
			// ms, and stops rescheduling once playback ends.
			if ( mMediaPlayer != null && mMediaPlayer.isPlaying() )  {
				handler.sendMessage(Message.obtain(handler, RECORD_PLAY, 0, 0));
				mPlayTimeHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	};
}
