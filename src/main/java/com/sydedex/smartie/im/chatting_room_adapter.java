/*
 * Binds each row of a chat-room cursor to a row_chatting_room view. newView inflates the row.
 * bindView reads the room columns, finds child views by tag, and sets the title, the member count
 * or profile picture, the unread badge, the last message and the date. When there is a single
 * partner with an image link, the picture is shown in a WebView fed HTML from creHtmlBody_image
 * instead of in the ImageView.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class chatting_room_adapter extends CursorAdapter {
	public chatting_room_adapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv_member = (TextView) view.findViewWithTag("members");

		// The cursor must supply these columns plus roomid; getColumnIndex returns -1 for a column
		// that is missing.
		String _roomname = cursor.getString(cursor.getColumnIndex("roomname"));
		String _toname = cursor.getString(cursor.getColumnIndex("names"));
		String _tojid = cursor.getString(cursor.getColumnIndex("jids"));
		String _lastmessage = cursor.getString(cursor.getColumnIndex("lastmessage"));
		int _newcount = cursor.getInt(cursor.getColumnIndex("newcount"));
		long _lastdate = cursor.getLong(cursor.getColumnIndex("lastdate"));

		((TextView) view.findViewWithTag("roomid")).setText(cursor.getString(cursor.getColumnIndex("roomid")));
		((TextView) view.findViewWithTag("org_jids")).setText(_tojid);
		((TextView) view.findViewWithTag("org_names")).setText(_toname);

		// A null or empty room name falls back to the comma-separated participant names.
		if (_roomname != null) {
			if (_roomname.length() > 0) {
				((TextView) view.findViewWithTag("name")).setText(_roomname);
			} else {
				((TextView) view.findViewWithTag("name")).setText(_toname);
			}
		} else {
			((TextView) view.findViewWithTag("name")).setText(_toname);
		}

		// Participants are counted by commas: "a" gives one element and takes the single-person
		// branch, while "a,b" gives two and takes the group branch.
		String[] members = _toname.split(",");

		ImageView iv = (ImageView) view.findViewWithTag("profile_image");
		WebView wv = (WebView) view.findViewWithTag("web_image");

		if (members.length <= 1) {
			tv_member.setVisibility(View.GONE);

			// ProfileImage
			String lnk = UCService.GetPersonImageLink(_tojid);

			// An empty link means there is no photo, so the default profile drawable is shown
			// instead.
			if (lnk.length() > 0) {
				iv.setVisibility(View.GONE);
				// The transparent background and disabled focus keep the WebView from covering the
				// row's background or taking focus from the row.
				wv.setBackgroundColor(0);
				wv.setFocusable(false);
				wv.loadDataWithBaseURL(null, creHtmlBody_image(lnk), "text/html", "utf-8", null);
				wv.setVisibility(View.VISIBLE);
			} else {
				wv.setVisibility(View.GONE);
				iv.setImageResource(R.drawable.profile_img);
				iv.setVisibility(View.VISIBLE);
			}
		} else {
			wv.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
			tv_member.setVisibility(View.VISIBLE);
			// The count shown is one more than the number of names listed; for example, "a,b"
			// displays 3.
			tv_member.setText("(" + Integer.toString(members.length + 1) + "명)");
			iv.setImageResource(R.drawable.people_group_talk_1);
		}

		TextView tv_newcount = (TextView) view.findViewWithTag("newcount");
		// The badge appears only when the unread count is positive.
		if (_newcount > 0) {
			tv_newcount.setVisibility(View.VISIBLE);
			tv_newcount.setText(Integer.toString(_newcount));
		} else {
			tv_newcount.setVisibility(View.GONE);
		}

		((TextView) view.findViewWithTag("message")).setText(_lastmessage);

		// A date of 0 means no date and clears the text. Any other value is read as milliseconds
		// and shown as year.month.day, an AM/PM marker and 12-hour time.
		if (_lastdate != 0) {
			Date n = new Date(_lastdate);
			((TextView) view.findViewWithTag("date")).setText(
			DateFormat.format("yyyy.M.d. a h:mm", n));

		} else {
			((TextView) view.findViewWithTag("date")).setText("");
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is inflated with attachToRoot set to false because CursorAdapter adds it to the
		// list itself.
		return LayoutInflater.from(context).inflate(R.layout.row_chatting_room, parent, false);
	}

	/**
	 * Wraps the URL in a minimal HTML page whose img element fills the WebView's width.
	 */
	public String creHtmlBody_image(String _imageURL) {

		StringBuffer sb = new StringBuffer();
		// HTML
		sb.append("<HTML>");

		// HEAD&BODY
		sb.append("<HEAD></HEAD><BODY>");

		// BODY
		sb.append("<img width=\"100%\" src=\"" + _imageURL + "\"/>");

		// END HTML
		sb.append("</BODY></HTML>");

		return sb.toString();
	}
}
