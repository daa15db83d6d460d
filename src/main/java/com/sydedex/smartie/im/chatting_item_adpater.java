/*
 * Binds each row of a chat-message cursor into one row layout that holds every kind of bubble. For
 * each row it hides all the bubbles, then shows the one that fits the row. bindView compares the
 * row's fromjid with the JID given to the constructor to choose between the user's own panels and
 * other senders' panels. A fromjid of "DATE" marks a date separator, and msgtype picks the text,
 * image, video, Record or system panel. Panels are found by view tag, so the layout must carry
 * every tag looked up here. Images come from a cache in UCService, and a miss downloads the URL
 * synchronously inside bindView and stores the result.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class chatting_item_adpater extends CursorAdapter {
	/**
	 * Compared with each row's fromjid; an exact match means the row was sent by this user and
	 * gets one of the ll_me panels.
	 */
	String mMyJID;
	public chatting_item_adpater(Context context, Cursor c, String _myjid) {
		super(context, c);
		mMyJID=_myjid;
	}
	Context mContext;
	ClipboardManager mClipboard;
	/**
	 * Fills the incoming text bubble with the sender's profile picture, message, name and receive
	 * time. Only the profile, message and name views may be absent; the date view is looked up
	 * without a null check.
	 */
	void ShowLLOtherText(View view, Context context, Cursor cursor)
	{
		RelativeLayout ll_other_text=(RelativeLayout)view.findViewWithTag("ll_other_text");
		ll_other_text.setVisibility(View.VISIBLE);
		String _fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
		//show image profile
		WebView wv=(WebView)view.findViewWithTag("ll_other_text_profile");
		if(wv!=null)
		{
			// A colour of 0 is fully transparent, so the bubble behind the WebView shows through
			// around the picture.
			wv.setBackgroundColor(0);
			wv.setFocusable(true);
			wv.setFocusableInTouchMode(true);
			
			// The profile picture is drawn as a small HTML page whose img points at the link
			// UCService returns for the sender's JID.
			wv.loadDataWithBaseURL(null, creHtmlBody_image_profile(UCService.GetPersonImageLink(_fromjid)), "text/html","utf-8", null);
		}
		TextView msg=((TextView)view.findViewWithTag("ll_other_text_message"));
		TextView name=((TextView)view.findViewWithTag("ll_other_text_name"));
		if(msg!=null)
		{
			msg.setText(cursor.getString(cursor.getColumnIndex("message")));
		}
		if(name!=null)
		{
			name.setText(cursor.getString(cursor.getColumnIndex("fromname")));
		}
		// recvdate is read as epoch milliseconds. The pattern puts the AM/PM marker first and uses
		// a 12-hour hour without padding, so 15:07:09 shows as "PM 3:07:09".
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_other_text_recvdate")).setText(DateFormat.format("a h:mm:ss", n).toString());	
	}
	void ShowLLOtherImage(View view, Context context, Cursor cursor)
	{
		RelativeLayout frame=(RelativeLayout)view.findViewWithTag("ll_other_image");
		frame.setVisibility(View.VISIBLE);
		
		String _fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
		//show image profile
		WebView wv=(WebView)view.findViewWithTag("ll_other_image_profile");
		if(wv!=null)
		{
			wv.setBackgroundColor(0);
			wv.setFocusable(true);
			wv.setFocusableInTouchMode(true);
			
			wv.loadDataWithBaseURL(null, creHtmlBody_image_profile(UCService.GetPersonImageLink(_fromjid)), "text/html","utf-8", null);
		}
		ImageView iv=(ImageView)view.findViewWithTag("ll_other_image_image");
		// The listener reads the link from the hidden TextView beside the image instead of
		// capturing the cursor, because the cursor moves and rows are recycled; the text is
		// rewritten on each bind. This needs the image's direct parent to be the RelativeLayout
		// that holds ll_other_image_link.
		iv.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout ll=(RelativeLayout)v.getParent();
				Intent intent =new Intent(v.getContext(),lo_image_viewer.class);
	    		intent.putExtra("weburl", ((TextView)ll.findViewWithTag("ll_other_image_link")).getText().toString());
	    		v.getContext().startActivity(intent);
			}
		});
		// Any exception in the fetch or sizing ends this block early and clears the image.
		// The name and date below are still filled in.
		try
		{
			String _url=cursor.getString(cursor.getColumnIndex("message"));
			((TextView)view.findViewWithTag("ll_other_image_link")).setText(_url);
			// The cache is keyed by the URL string exactly as stored in the message column.
			Drawable d=UCService.GetDrawable(_url);
			if(d==null)
			{
				URL url = new URL(cursor.getString(cursor.getColumnIndex("message")));
				url.openConnection().setUseCaches(true);
				// getContent blocks until the whole image has been downloaded, and bindView waits
				// for it.
				InputStream is = (InputStream)url.getContent();
				// If the stream cannot be decoded, d is null, so the sizing below throws and the
				// catch clears the image.
				d= Drawable.createFromStream(is, "src");
				is.close();
				UCService.SetDrawable(_url,d);
			}
			iv.setImageDrawable(d);
			ViewGroup.LayoutParams param= iv.getLayoutParams();
			// The frame is sized by orientation only: wider than tall gives 160x120, taller than
			// wide gives 120x160, and equal sides give 120x120. For example, an 800x600 picture is
			// shown at 160 wide and 120 high.
			if (d.getIntrinsicWidth()>d.getIntrinsicHeight())
			{
				param.width=160;
				param.height=120;	
			}
			else if(d.getIntrinsicWidth()<d.getIntrinsicHeight())
			{
				param.width=120;
				param.height=160;
			}
			else
			{
				param.width=120;
				param.height=120;
			}	
			iv.setLayoutParams(param);	

		}
		catch(Exception ex)
		{
			iv.setImageDrawable(null);
		}
		((TextView)view.findViewWithTag("ll_other_image_name")).setText(cursor.getString(cursor.getColumnIndex("fromname")));
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_other_image_recvdate")).setText(DateFormat.format("a h:mm:ss", n).toString());	
	}
	/**
	 * Shows the sender's name, time, profile picture and video link, with no thumbnail. Tapping
	 * the icon hands the link to whatever app can view it.
	 */
	void ShowLLOtherVideo(View view, Context cuntext, Cursor cursor)
	{
		RelativeLayout ll=(RelativeLayout)view.findViewWithTag("ll_other_video");
		ll.setVisibility(View.VISIBLE);
		
		String _fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
		((TextView)view.findViewWithTag("ll_other_video_name")).setText(cursor.getString(cursor.getColumnIndex("fromname")));
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_other_video_recvdate")).setText(DateFormat.format("a h:mm:ss", n).toString());	
		((TextView)view.findViewWithTag("ll_other_video_link")).setText(cursor.getString(cursor.getColumnIndex("message")));
		//show image profile
		WebView wv=(WebView)view.findViewWithTag("ll_other_video_profile");
		if(wv!=null)
		{
			wv.setBackgroundColor(0);
			wv.setFocusable(true);
			wv.setFocusableInTouchMode(true);
			
			wv.loadDataWithBaseURL(null, creHtmlBody_image_profile(UCService.GetPersonImageLink(_fromjid)), "text/html","utf-8", null);
		}
		ImageView iv=(ImageView)view.findViewWithTag("ll_other_video_icon");
		iv.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout ll=(RelativeLayout)v.getParent(); 
				String _link=((TextView)ll.findViewWithTag("ll_other_video_link")).getText().toString();
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(_link), "video/*");
				v.getContext().startActivity(i);
			}
		});

		
	}
	/**
	 * Voice records from others show only the name, time and profile picture; this panel has no
	 * playback hook.
	 */
	void ShowLLOtherRecord(View view, Context cuntext, Cursor cursor)
	{
		RelativeLayout ll=(RelativeLayout)view.findViewWithTag("ll_other_record");
		ll.setVisibility(View.VISIBLE);
		
		String _fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
		((TextView)view.findViewWithTag("ll_other_record_name")).setText(cursor.getString(cursor.getColumnIndex("fromname")));
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_other_record_recvdate")).setText(DateFormat.format("a h:mm:ss", n).toString());	
		//show image profile
		WebView wv=(WebView)view.findViewWithTag("ll_other_record_profile");
		if(wv!=null)
		{
			wv.setBackgroundColor(0);
			wv.setFocusable(true);
			wv.setFocusableInTouchMode(true);
			
			wv.loadDataWithBaseURL(null, creHtmlBody_image_profile(UCService.GetPersonImageLink(_fromjid)), "text/html","utf-8", null);
		}
	}
	/**
	 * Draws a centred system line from the message text and time. bindView uses it for both invite
	 * and out rows from other senders.
	 */
	void ShowLLSystem(View view, Context cuntext, Cursor cursor)
	{
		LinearLayout ll=(LinearLayout)view.findViewWithTag("ll_system");
		ll.setVisibility(View.VISIBLE);
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_system_recvdate")).setText(DateFormat.format("a h:mm:ss", n).toString());	
		((TextView)view.findViewWithTag("ll_system_message")).setText(cursor.getString(cursor.getColumnIndex("message")));
	}
	void ShowLLMeText(View view, Context cuntext, Cursor cursor)
	{
		RelativeLayout frame=((RelativeLayout)view.findViewWithTag("ll_me_text"));
		frame.setVisibility(View.VISIBLE);
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_me_date")).setText(DateFormat.format("a h:mm:ss", n).toString());
		((TextView)view.findViewWithTag("ll_me_message")).setText(cursor.getString(cursor.getColumnIndex("message")));
		
		// The badge shows the count only when it is above zero. It is cleared explicitly
		// otherwise, because a recycled row would keep the previous row's number.
		int notrecvount=cursor.getInt(cursor.getColumnIndex("notrecvcount"));
		if(notrecvount>0)
		{
			((TextView)view.findViewWithTag("ll_me_notrecvcount")).setText(Integer.toString(notrecvount));
		}
		else
		{
			((TextView)view.findViewWithTag("ll_me_notrecvcount")).setText("");
		}
	}
	/**
	 * Same fetch and sizing as the incoming image bubble, without a name or profile picture. The
	 * link is written into the hidden TextView before the fetch, so a tap works even when the
	 * download fails.
	 */
	void ShowLLMeImage(View view, Context context, Cursor cursor)
	{
		RelativeLayout frame=((RelativeLayout)view.findViewWithTag("ll_me_image"));
		frame.setVisibility(View.VISIBLE);

		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
		((TextView)view.findViewWithTag("ll_me_image_date")).setText(DateFormat.format("a h:mm:ss", n).toString());
		((TextView)view.findViewWithTag("ll_me_image_link")).setText(cursor.getString(cursor.getColumnIndex("message")));
		mContext=context;
		ImageView iv=(ImageView)view.findViewWithTag("ll_me_image_image");
		iv.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout ll=(RelativeLayout)v.getParent(); 
				String _link=((TextView)ll.findViewWithTag("ll_me_image_link")).getText().toString();
				Intent intent =new Intent(v.getContext(),lo_image_viewer.class);
	    		intent.putExtra("weburl", _link);
	    		v.getContext().startActivity(intent);
			}
		});
		// A failure here only blanks the picture; the unread badge below is still updated.
		try
		{
			String _url=cursor.getString(cursor.getColumnIndex("message"));
			Drawable d=UCService.GetDrawable(_url);
			if(d==null)
			{
				URL url = new URL(cursor.getString(cursor.getColumnIndex("message")));
				url.openConnection().setUseCaches(true);
				InputStream is = (InputStream)url.getContent();
				d= Drawable.createFromStream(is, "src");
				is.close();
				UCService.SetDrawable(_url,d);
			}

			iv.setImageDrawable(d);
			ViewGroup.LayoutParams param= iv.getLayoutParams();
			if (d.getIntrinsicWidth()>d.getIntrinsicHeight())
			{
				param.width=160;
				param.height=120;	
			}
			else if(d.getIntrinsicWidth()<d.getIntrinsicHeight())
			{
				param.width=120;
				param.height=160;
			}
			else
			{
				param.width=120;
				param.height=120;
			}	
			iv.setLayoutParams(param);	

		}
		catch(Exception ex)
		{
			iv.setImageDrawable(null);
		}
		
		
		int notrecvount=cursor.getInt(cursor.getColumnIndex("notrecvcount"));
		if(notrecvount>0)
		{
			((TextView)view.findViewWithTag("ll_me_image_notrecvcount")).setText(Integer.toString(notrecvount));
		}
		else
		{
			((TextView)view.findViewWithTag("ll_me_image_notrecvcount")).setText("");
		}
	}
	/**
	 * The user's own video bubble shows the time, the link and the unread badge.
	 */
	void ShowLLMeVideo(View view, Context cuntext, Cursor cursor)
	{
		LinearLayout frame=((LinearLayout)view.findViewWithTag("ll_me_video"));
		frame.setVisibility(View.VISIBLE);
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
	
		((TextView)view.findViewWithTag("ll_me_video_date")).setText(DateFormat.format("a h:mm:ss", n).toString());
		((TextView)view.findViewWithTag("ll_me_video_link")).setText(cursor.getString(cursor.getColumnIndex("message")));
		ImageView iv=(ImageView)view.findViewWithTag("ll_me_video_video");
		iv.setOnClickListener(new ImageView.OnClickListener(){
			public void onClick(View v) {
				// Unlike the other bubbles, the video icon's direct parent must be a FrameLayout
				// that also holds ll_me_video_link.
				FrameLayout parent=(FrameLayout)v.getParent();
				String _link=((TextView)parent.findViewWithTag("ll_me_video_link")).getText().toString();
	    		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			    i.setDataAndType(Uri.parse(_link), "video/*");
			    v.getContext().startActivity(i);
			}
		});
		int notrecvount=cursor.getInt(cursor.getColumnIndex("notrecvcount"));
		if(notrecvount>0)
		{
			((TextView)view.findViewWithTag("ll_me_video_notrecvcount")).setText(Integer.toString(notrecvount));
		}
		else
		{
			((TextView)view.findViewWithTag("ll_me_video_notrecvcount")).setText("");
		}
		
	}
	
	/**
	 * The user's own voice record shows only the time and the unread badge.
	 */
	void ShowLLMeRecord(View view, Context cuntext, Cursor cursor)
	{
		LinearLayout frame=((LinearLayout)view.findViewWithTag("ll_me_record"));
		frame.setVisibility(View.VISIBLE);
		Date n =new Date(cursor.getLong(cursor.getColumnIndex("recvdate")));
	
		((TextView)view.findViewWithTag("ll_me_record_date")).setText(DateFormat.format("a h:mm:ss", n).toString());
		
		int notrecvount=cursor.getInt(cursor.getColumnIndex("notrecvcount"));
		if(notrecvount>0)
		{
			((TextView)view.findViewWithTag("ll_me_record_notrecvcount")).setText(Integer.toString(notrecvount));
		}
		else
		{
			((TextView)view.findViewWithTag("ll_me_record_notrecvcount")).setText("");
		}
		
	}

	ViewGroup mParent=null;
	/**
	 * newView inflates one layout for every row, and rows are recycled. All ten panels are hidden
	 * first, so a reused row never keeps the panel from its last message. Type strings are
	 * case-sensitive ("Record" has a capital R). An unknown type, or the user's own invite, leaves
	 * every panel hidden and the row empty.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		//other
		((RelativeLayout)view.findViewWithTag("ll_other_text")).setVisibility(View.GONE);
		((RelativeLayout)view.findViewWithTag("ll_other_image")).setVisibility(View.GONE);
		((RelativeLayout)view.findViewWithTag("ll_other_video")).setVisibility(View.GONE);
		((RelativeLayout)view.findViewWithTag("ll_other_record")).setVisibility(View.GONE);

		((LinearLayout)view.findViewWithTag("ll_date")).setVisibility(View.GONE);
		((LinearLayout)view.findViewWithTag("ll_system")).setVisibility(View.GONE);
		//me
		((RelativeLayout)view.findViewWithTag("ll_me_text")).setVisibility(View.GONE);
		((RelativeLayout)view.findViewWithTag("ll_me_image")).setVisibility(View.GONE);
		((LinearLayout)view.findViewWithTag("ll_me_video")).setVisibility(View.GONE);
		((LinearLayout)view.findViewWithTag("ll_me_record")).setVisibility(View.GONE);

		
		
		// fromjid and msgtype must not be null, since equals is called on them directly.
		String _fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
		String _type = cursor.getString(cursor.getColumnIndex("msgtype"));
		// The own-JID test runs before the "DATE" test, so a separator row is only recognised when
		// its fromjid differs from mMyJID.
		if (_fromjid.equals(mMyJID))
		{
			if(_type.equals("text"))
			{ 
				ShowLLMeText( view,  context,  cursor);
				
			}
			else if(_type.equals("image"))
			{
				ShowLLMeImage( view,  context,  cursor );
			}
			else if(_type.equals("video"))
			{
				ShowLLMeVideo( view,  context, cursor);
			}
			else if(_type.equals("Record"))
			{
				ShowLLMeRecord( view,  context,  cursor );
			}
			else if(_type.equals("invite"))
			{
				// own invites are not shown
			}
		}
		else
		{
			// Separator rows carry their text, already formatted, in the message column; msgtype
			// is not consulted.
			if(_fromjid.equals("DATE"))
			{
				LinearLayout frame=(LinearLayout)view.findViewWithTag("ll_date");
				frame.setVisibility(View.VISIBLE);
				String _date=cursor.getString(cursor.getColumnIndex("message"));
				((TextView)view.findViewWithTag("date")).setText(_date);
			}
			else
			{
				if(_type.equals("text"))
				{	
					ShowLLOtherText( view,  context,  cursor);
					
				}
				else if(_type.equals("image"))
				{
					ShowLLOtherImage( view,  context,  cursor);
				}
				else if(_type.equals("video"))
				{
					ShowLLOtherVideo( view,  context,  cursor);
				}
				else if(_type.equals("Record"))
				{
					ShowLLOtherRecord( view, context, cursor);
				}
				else if(_type.equals("invite"))
				{
					
					// Invites from others and "out" rows render the same way, as a system line.
					ShowLLSystem(view, context, cursor);
				}
				else if (_type.equals("out"))
				{
					ShowLLSystem(view, context, cursor);
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list view attaches the returned row itself; parent is
        // passed only so the root's layout params are resolved.
        return inflater.inflate(R.layout.row_chatting, parent, false);
	}
	 /**
	  * Wraps the escaped URL in a page whose image fills the full width and 80% of the height,
	  * with 4px padding.
	  */
	 public String creHtmlBody_image(String _imageURL) {
	        StringBuffer sb = new StringBuffer("<HTML>");
	        sb.append("<HEAD></HEAD><BODY>");
	        sb.append("<img width=\"100%\" height=\"80%\" src=\"" + TextUtils.htmlEncode(_imageURL) + "\" style=\"padding:4px;\"/>");
	        sb.append("</BODY></HTML>");
	        return sb.toString();
	    }
	 /**
	  * The URL is HTML-escaped before it goes into the src attribute, so a quote or & in it cannot
	  * end the attribute early. For example, "a&b" becomes "a&amp;b".
	  */
	 public String creHtmlBody_image_profile(String _imageURL) {
	        StringBuffer sb = new StringBuffer("<HTML>");
	        sb.append("<HEAD></HEAD><BODY>");
	        sb.append("<img width=\"100%\" src=\"" + TextUtils.htmlEncode(_imageURL) + "\" style=\"padding:4px;\"/>");
	        sb.append("</BODY></HTML>");
	        return sb.toString();
	    }
	 /**
	  * Builds the page for a picture shown at a fixed width of 100 and floated right. The URL is
	  * escaped in the same way as for the profile picture.
	  */
	 public String creHtmlBody_image_me(String _imageURL) {
	        StringBuffer sb = new StringBuffer("<HTML>");
	        sb.append("<HEAD></HEAD><BODY>");
	        sb.append("<img width=\"100\" src=\"" + TextUtils.htmlEncode(_imageURL) + "\"  style=\"float:right;\"/>");
	        sb.append("</BODY></HTML>");
	        return sb.toString();
	    }

}
