package com.sydedex.smartie.im;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** VoIP tests: the system's call log, media and services, and screen helpers. */
public abstract class VoipTestCase extends AppTestCase {
	ServiceController<LinphoneService> linphone;
	final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	/** The system's call log (content://call_log/calls): what lo_incall writes and lo_calllog reads. */
	public static class CallLogProvider extends ContentProvider {
		SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
					+ " name TEXT, new INTEGER, numbertype INTEGER, numberlabel TEXT)");
			return true;
		}

		public Cursor query(Uri u, String[] p, String sel, String[] args, String order) {
			return db.query("calls", p, sel, args, null, null, order);
		}

		public Uri insert(Uri u, ContentValues v) {
			return ContentUris.withAppendedId(u, db.insert("calls", null, v));
		}

		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public String getType(Uri u) { return null; }
	}

	@Before
	public void startSystem() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Plays the system: runs the LinphoneService starts and stops the app asked for. */
	void runServices() {
		Intent i;
		while (shadowOf(app).getNextStoppedService() != null) {
			if (linphone != null) linphone.destroy();
			linphone = null;
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (linphone == null && i.getComponent() != null && i.getComponent().getClassName().equals(LinphoneService.class.getName()))
				linphone = Robolectric.buildService(LinphoneService.class, i).create().startCommand(0, 1);
		}
		idle();
	}

	/** The dialer tab, there when the system starts the SIP service (so it hears the registration). */
	lo_phonebook dialer(MainActivity main) {
		lo_phonebook p = openTab(main, "phonebook");
		runServices();
		return p;
	}

	/** Presses the dialer's keys for the digits. */
	static void dial(lo_phonebook p, String digits) {
		for (char c : digits.toCharArray()) p.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
			idle();
		}
	}

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	/** Clicks the preference with that key in the screen's list, as a tap on its row. */
	static void clickPref(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	/** Builds the next activity of that class the app started (skipping others). */
	<T extends Activity> T next(Class<T> c) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
				ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
				screens.add(ac);
				return ac.get();
			}
		}
		throw new AssertionError("no " + c.getSimpleName() + " started");
	}

	/** Dials digits on the dialer, presses the Wi-Fi button and opens the call screen it starts. */
	lo_incall call(lo_phonebook p, String digits) {
		dial(p, digits);
		click(p, R.id.lo_phonebook_bt_wifi);
		return next(lo_incall.class);
	}

	/** Lets the main clock run (a call screen closes 2 s after its call ends); finished screens go away. */
	void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (screens.get(i).get().isFinishing()) screens.remove(i).pause().stop().destroy();
		}
	}

	/** The call log rows, newest first, as "number type name". */
	List<String> callLog() {
		List<String> r = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "_id DESC");
		while (c.moveToNext()) r.add(c.getString(c.getColumnIndex("number")) + " " + c.getInt(c.getColumnIndex("type")) + " " + c.getString(c.getColumnIndex("name")));
		c.close();
		return r;
	}

	/** Another account signed in from a plain client. */
	XMPPConnection other(String account) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.port()));
		c.connect();
		c.login(account, account + "1234", "Android");
		return c;
	}

	/** Sends an IQ from that client and waits for the server's reply. */
	static void send(XMPPConnection c, IQ iq) throws Exception {
		final String id = "t" + System.nanoTime();
		final CountDownLatch replied = new CountDownLatch(1);
		iq.setPacketID(id);
		c.addPacketListener(packet -> replied.countDown(), packet -> id.equals(packet.getPacketID()));
		c.sendPacket(iq);
		assertTrue(replied.await(10, TimeUnit.SECONDS));
	}
}
