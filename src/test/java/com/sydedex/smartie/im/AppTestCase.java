package com.sydedex.smartie.im;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sydedex.smartie.stub.server.Server;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Base of the app's tests: the server stand-in on a free port, the provisioning port pointed at it,
 * UCService bound for MainActivity, and the app's static state cleared between tests (they share
 * one class loader). signIn() goes through MainActivity's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Server server;
	protected Application app;
	protected UCService service;
	protected GlobalStorage storage = new GlobalStorage();

	@Before
	public void startServer() throws Exception {
		FarEnd.reset();
		resetStatics();
		server = Server.start(0, 0);
		app = RuntimeEnvironment.getApplication();
		storage.init(app);
		storage.setActiveServerPort(Integer.toString(server.port()));
		service = Robolectric.setupService(UCService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UCService.class), service.onBind(null));
	}

	@After
	public void stopServer() {
		MainActivity.DropConnection();
		server.stop();
	}

	static void resetStatics() {
		GlobalStorage.mPrefs = null;
		UCService.mConnection = null;
		UCService.mClients.clear();
		UCService.mPGM = new person_group_mgr();
		UCService.mRoster = null;
		UCService.mSearchPersons.clear();
		UCService.mDrawable.clear();
		UCService.mPersons.clear();
		UCService.mMygroupCheck = false;
		UCService.mChattingMgr = null;
		UCService.mMemoMgr = null;
		UCService.mlo_organization = null;
		UCService.mlo_searchmember = null;
		UCService.mlo_mygroup = null;
		UCService.mlo_memo = null;
		UCService.mlo_chatting = null;
		UCService.mlo_record_message = null;
		UCService.mlo_record_memo = null;
		UCService.mlo_record_announcements = null;
		UCService.mNewMessageCount = UCService.mNewMemoCount = UCService.mNewAnnouncementCount = "0";
		UCService.mTVCountMessage = UCService.mTVCountMemo = UCService.mTVCountAnnouncements = null;
		UCService.mCheckAuthType = "ID";
		UCService.mCompaynCode = "examplecorp";
		UCService.mbRecvFmcInfo = false;
		UCService.mbRunning = false;
		UCService.mFmcReg = "OFF";
		UCService.mStandardConnectURL = "";
		VoipModule.mbInit = VoipModule.mbConnected = VoipModule.mbRegister = false;
		VoipModule.mCallType = VoipModule.CALL_TYPE_NONE;
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts MainActivity and waits for its certification dialog. */
	protected MainActivity startMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.mStep == MainActivity.STEP_INPUT);
		return main;
	}

	/** Fills the ID certification dialog and presses OK. */
	protected static void enterId(String account, String password) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_cert_pwd_et_account)).setText(account);
		((EditText) d.findViewById(R.id.dialog_cert_pwd_et_companycode)).setText("examplecorp");
		((EditText) d.findViewById(R.id.dialog_cert_pwd_et_password)).setText(password);
		d.findViewById(R.id.dialog_certi_pwd_bt_ok).performClick();
	}

	/** Signs in through MainActivity's dialog and waits until the roster and FMC info have arrived. */
	protected MainActivity signIn(String account, String password) throws Exception {
		final MainActivity main = startMain();
		enterId(account, password);
		waitFor(() -> main.mStep == MainActivity.STEP_DONE && UCService.mbRecvFmcInfo);
		return main;
	}

	/** Opens the screen of one of MainActivity's tabs (organization, mygroup, record, phonebook, setup). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T openTab(MainActivity main, String tag) {
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag));
		Intent intent = spec.getContentAsIntent();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
