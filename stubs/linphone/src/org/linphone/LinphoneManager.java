/*
 * Stand-in for the Linphone SIP/VoIP engine's LinphoneManager: no SIP and no audio.
 * - One current call. Its state changes reach the registered listeners on the main looper, one
 *   message per state, in the order a real call goes through them. getCurrentCall() is set before
 *   the first state is delivered and turns null when CallEnd or Error is delivered; requests
 *   (accept, hang up, FarEnd) are judged on the state already decided.
 * - Registration: when LinphoneService starts and on initFromConf(), the account that
 *   VoipModule.SetVoipInfo writes to the default SharedPreferences (user, password, domain) is read;
 *   a complete account registers, anything else fails. The result is broadcast as
 *   com.comfinix.smartmc.action.REGISTER_SUCCESS / REGISTER_FAILED (what lo_phonebook listens for)
 *   and as <package>.action.REGISTER_SUCCESS / REGISTER_FAILED (VoipModule's names).
 * - The remote party and the network are played by FarEnd.
 * getInstance() creates the manager on first use (Robolectric does not run services started with
 * startService), taking the application as its context.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

public class LinphoneManager {
	private static final String TAG = "LinphoneStandIn";
	private static final String REGISTER_PREFIX = "com.comfinix.smartmc.action.";

	private static LinphoneManager sInstance;
	private static final List<LinphoneSimpleListener> sListeners = new ArrayList<LinphoneSimpleListener>();

	// Engine state, guarded by LinphoneManager.class; FarEnd reads and drives it.
	static Call sCurrent;	// the call as decided; null once its end is decided
	static Call sShown;	// the call as reported; null once its end is delivered
	static boolean sRegistered;
	static String sAccount;
	static boolean sMicMuted;
	static String sTransferTo;
	static String sLastDialled;
	static int sRotation;
	static final StringBuilder sDtmf = new StringBuilder();

	private Context mContext;
	private final Core mCore = new Core();

	private LinphoneManager(Context context) {
		mContext = context;
	}

	/** Called by LinphoneService.onCreate: makes the manager and registers. */
	static LinphoneManager createAndStart(Context context) {
		LinphoneManager m;
		synchronized (LinphoneManager.class) {
			if (sInstance == null) sInstance = new LinphoneManager(context);
			else sInstance.mContext = context;
			m = sInstance;
		}
		m.register();
		return m;
	}

	/** Called by LinphoneService.onDestroy: drops the manager and any call silently. */
	static synchronized void destroy() {
		sInstance = null;
		sCurrent = null;
		sShown = null;
		sRegistered = false;
		sAccount = null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (sInstance == null) sInstance = new LinphoneManager(application());
		return sInstance;
	}

	public static synchronized boolean isInstanciated() {
		return sInstance != null;
	}

	public static LinphoneCore getLc() {
		return getInstance().mCore;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return sInstance == null ? null : sInstance.mCore;
	}

	public static void addListener(LinphoneSimpleListener l) {
		synchronized (sListeners) {
			if (!sListeners.contains(l)) sListeners.add(l);
		}
	}

	public static void removeListener(LinphoneSimpleListener l) {
		synchronized (sListeners) {
			sListeners.remove(l);
		}
	}

	static void removeAllListeners() {
		synchronized (sListeners) {
			sListeners.clear();
		}
	}

	/** Codecs are not used by the stand-in. */
	public void initializePayloads() {
	}

	/** Re-reads the account from the default preferences and registers again. */
	public void initFromConf() {
		register();
	}

	/** Video call. */
	public void newOutgoingCall(String to) {
		dial(to, true);
	}

	/** Audio-only call. */
	public void newOutgoingCallOnlyAudio(String to) {
		dial(to, false);
	}

	private void dial(String to, boolean video) {
		synchronized (LinphoneManager.class) {
			sLastDialled = to;
			if (sCurrent != null || to == null || to.length() == 0) {
				Log.w(TAG, "outgoing call refused: " + (sCurrent != null ? "a call is in progress" : "no number"));
				return;
			}
			Call c = new Call(to, domain(), false, video);
			sCurrent = sShown = c;
			step(c, State.OutgoingInit, "Starting outgoing call");
			step(c, State.OutgoingProgress, "Call in progress");
			step(c, State.OutgoingRinging, "Remote ringing");
		}
	}

	/** Answers the incoming current call; false if call is not a ringing incoming call. */
	public boolean acceptCall(LinphoneCall call) {
		synchronized (LinphoneManager.class) {
			if (call == null || call != sCurrent || sCurrent.mState != State.IncomingReceived) return false;
			step(sCurrent, State.Connected, "Connected");
			step(sCurrent, State.StreamsRunning, "Streams running");
			return true;
		}
	}

	/** Hangs up (or declines) the current call; false if there is none. */
	public boolean terminateCall() {
		synchronized (LinphoneManager.class) {
			if (sCurrent == null) return false;
			end(State.CallEnd, "Call terminated");
			return true;
		}
	}

	public void enableCamera(LinphoneCall call, boolean enabled) {
		if (call instanceof Call) ((Call) call).mCamera = enabled;
	}

	// ---- engine internals, also used by FarEnd (callers hold LinphoneManager.class) ----

	/** Moves call c to state s now and reports it to the listeners on the main looper. */
	static void step(final Call c, final State s, final String message) {
		c.mState = s;
		post(new Runnable() {
			public void run() {
				if (s == State.CallEnd || s == State.Error) {
					synchronized (LinphoneManager.class) {
						if (sShown == c) sShown = null;
					}
				}
				List<LinphoneSimpleListener> copy;
				synchronized (sListeners) {
					copy = new ArrayList<LinphoneSimpleListener>(sListeners);
				}
				for (LinphoneSimpleListener l : copy) {
					if (l instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener)
						((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) l).onCallStateChanged(c, s, message);
				}
			}
		});
	}

	/** Ends the current call with Error or CallEnd, then CallReleased. */
	static void end(State s, String message) {
		Call c = sCurrent;
		sCurrent = null;
		step(c, s, message);
		step(c, State.CallReleased, "Call released");
	}

	/** Ends the current call after this broadcast has gone out (so receivers see it first). */
	static void endAfterBroadcast(final String action, final State s, final String message) {
		final Call c = sCurrent;
		sCurrent = null;
		c.mState = s;
		broadcast(action, new Runnable() {
			public void run() {
				synchronized (LinphoneManager.class) {
					step(c, s, message);
					step(c, State.CallReleased, "Call released");
				}
			}
		});
	}

	static boolean inCall(Call c) {
		return c != null && (c.mState == State.Connected || c.mState == State.StreamsRunning
				|| c.mState == State.Pausing || c.mState == State.Paused || c.mState == State.Resuming);
	}

	/** Sends an intent with this action from the application, on the main looper. */
	static void broadcast(String action) {
		broadcast(action, null);
	}

	/** Sends the broadcast on the main looper; then, if given, runs after. */
	private static void broadcast(final String action, final Runnable after) {
		final Context ctx = context();
		post(new Runnable() {
			public void run() {
				if (ctx != null) ctx.sendBroadcast(new Intent(action));
				if (after != null) after.run();
			}
		});
	}

	static String appAction(String name) {
		Context ctx = context();
		return ctx == null ? name : ctx.getPackageName() + ".action." + name;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static synchronized Context context() {
		return sInstance != null && sInstance.mContext != null ? sInstance.mContext : application();
	}

	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	static synchronized String domain() {
		int at = sAccount == null ? -1 : sAccount.indexOf('@');
		return at < 0 ? "" : sAccount.substring(at + 1);
	}

	/** Reads the SetVoipInfo account and reports the registration result. */
	void register() {
		Context c = mContext != null ? mContext : application();
		String user = null, pass = null, domain = null;
		if (c != null) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
			user = p.getString(key(c, "pref_username_key"), null);
			pass = p.getString(key(c, "pref_passwd_key"), null);
			domain = p.getString(key(c, "pref_domain_key"), null);
		}
		boolean ok = filled(user) && filled(pass) && filled(domain);
		synchronized (LinphoneManager.class) {
			sRegistered = ok;
			sAccount = ok ? user + "@" + domain : null;
		}
		Log.i(TAG, ok ? "registered " + user + "@" + domain : "registration failed: no account");
		String what = ok ? "REGISTER_SUCCESS" : "REGISTER_FAILED";
		broadcast(REGISTER_PREFIX + what);
		broadcast(appAction(what));
	}

	/** The value of the app's string resource of that name (the preference key), else the name. */
	private static String key(Context c, String name) {
		int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
		return id != 0 ? c.getString(id) : name;
	}

	private static boolean filled(String s) {
		return s != null && s.length() > 0;
	}

	/** The one call; its remote party is a plain number at the account's domain. */
	static final class Call implements LinphoneCall {
		final String mUser, mDomain;
		final boolean mIncoming, mVideo;
		volatile boolean mCamera;
		volatile State mState = State.Idle;

		Call(String user, String domain, boolean incoming, boolean video) {
			mUser = user;
			mDomain = domain;
			mIncoming = incoming;
			mVideo = video;
			mCamera = video;
		}

		public LinphoneAddress getRemoteAddress() {
			return new LinphoneAddress() {
				public String getDisplayName() { return null; }
				public String getUserName() { return mUser; }
				public String getDomain() { return mDomain; }
			};
		}

		public boolean isInConference() { return false; }
		public boolean cameraEnabled() { return mCamera; }
		public LinphoneCallParams getCurrentParamsCopy() {
			return new LinphoneCallParams() {
				public boolean getVideoEnabled() { return mVideo; }
			};
		}
		public State getState() { return mState; }

		@Override
		public String toString() {
			return (mIncoming ? "incoming " : "outgoing ") + (mVideo ? "video " : "") + "call " + mUser + " " + mState;
		}
	}

	/** The core: call control on the current call, recording what a test may check. */
	static final class Core implements LinphoneCore {
		public LinphoneCall getCurrentCall() {
			synchronized (LinphoneManager.class) { return sShown; }
		}

		public int pauseCall(LinphoneCall call) {
			synchronized (LinphoneManager.class) {
				if (call == null || call != sCurrent || (sCurrent.mState != State.Connected && sCurrent.mState != State.StreamsRunning)) return -1;
				step(sCurrent, State.Pausing, "Pausing call");
				step(sCurrent, State.Paused, "Call paused");
				return 0;
			}
		}

		public int resumeCall(LinphoneCall call) {
			synchronized (LinphoneManager.class) {
				if (call == null || call != sCurrent || sCurrent.mState != State.Paused) return -1;
				step(sCurrent, State.Resuming, "Resuming call");
				step(sCurrent, State.StreamsRunning, "Streams running");
				return 0;
			}
		}

		public void transferCall(LinphoneCall call, String referTo) {
			synchronized (LinphoneManager.class) {
				if (call != sCurrent || !inCall(sCurrent)) return;
				sTransferTo = referTo;
				step(sCurrent, State.Refered, "Call transferred to " + referTo);
				end(State.CallEnd, "Call transferred");
			}
		}

		public boolean isIncall() {
			synchronized (LinphoneManager.class) { return inCall(sCurrent); }
		}

		public void sendDtmf(char digit) {
			synchronized (LinphoneManager.class) { sDtmf.append(digit); }
		}

		public void muteMic(boolean mute) {
			synchronized (LinphoneManager.class) { sMicMuted = mute; }
		}

		public void setDeviceRotation(int degrees) {
			synchronized (LinphoneManager.class) { sRotation = degrees; }
		}

		public int updateCall(LinphoneCall call, LinphoneCallParams params) {
			return call == null ? -1 : 0;
		}
	}
}
