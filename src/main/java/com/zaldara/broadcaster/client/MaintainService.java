/*
 * Runs a long-lived foreground service that keeps the kiosk client's activity running, polls a
 * JSON manifest for newer APK builds, downloads and checks them, and installs them either through
 * root or through the system installer. Clients talk to it through Messenger objects backed by
 * IncomingHandler, and all handlers share the service's fields through MaintainService.this.
 * Update state lives in the "Maintain" preferences, so a restart can resume a download or install.
 * periodicUpdate, checkUpdate, checkUpdateTask and startUpdate form the update cycle. appsChecker
 * and aliveChecker relaunch the activity or reboot the device when it stops reporting.
 */
package com.zaldara.broadcaster.client;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norrizo.console.ConsoleBootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its timers on mHandler, which is created with the service on the main thread. The
 * runnables, the AsyncTask's onPostExecute and the install callbacks therefore run on the main
 * looper, while doInBackground and the "apk-installer" thread write the volatile status fields.
 */
public class MaintainService extends Service {

	private final static String MAIN_SERVICE = "MaintainService";
	public final static String TAG = "Maintain";
	public static final String ACTION_FILES_PERMISSION = "action_files_permission";
	public static final String ACTION_OVERLAY_PERMISSION = "action_overlay_permission";
	/**
	 * Holds the single registered activity Messenger, or null. It is cleared by
	 * MSG_UNREGISTER_CLIENT or by Watchdog when the client's process dies, and outgoing
	 * notifications are skipped while it is null.
	 */
	Messenger mClient; // Call back activity
	/**
	 * These status fields are written from background threads and read on the main thread by
	 * sendUpdateStatus. updatePhase changes only through setUpdatePhase, so each transition is
	 * also appended to the stored history.
	 */
	private volatile String updatePhase = "idle";
	private volatile String updateDetail = "";
	private volatile String updateVersionName = "";
	private volatile int updatePercent = 0;
	private volatile boolean updateDownloaded = false;
	private volatile long updateCheckedAt = 0L;

	/**
	 * Returns the service instance to local callers. onBind hands out a Messenger binder instead,
	 * so remote clients go through IncomingHandler.
	 */
	public class MyBinder extends Binder {
		public MaintainService getService() {
			return MaintainService.this;
		}
	}
	/**
	 * Dispatches client requests by msg.what and replies to mClient, or to msg.replyTo for status
	 * requests. The numeric codes sent back to the client reuse values of incoming codes, so a
	 * code means one thing to the service and another to the client.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from
		// clients.
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "start Register client = " + msg.what);
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				synchronized (MaintainService.this) {
					try {
						// Registers only when no client is attached and the message carries a
						// reply Messenger, so a second register call is ignored until the first
						// client unregisters or dies.
						if (mClient == null && msg.replyTo != null) {
							Log.i(TAG, "Register client");
							isQuitApp = false;
							mClient = msg.replyTo;
							// Linking to the client's binder lets Watchdog.binderDied clear
							// mClient when the activity process dies. It throws RemoteException if
							// that binder is already dead, which skips the state replay below.
							mClient.getBinder().linkToDeath(mWatchdog, 0);

							// Replays the current state to the new client: update availability
							// first, then the mode, then the ignore flag. The client thereby sees
							// everything it missed while it was not registered.
							if (updateAvaliable) {
								Message cmsg = Message.obtain(null, MSG_UPDATE_AVAILABLE);
								mClient.send(cmsg);
							} else {
								Message cmsg = Message.obtain(null, MSG_NO_UPDATE_AVAILABLE);
								mClient.send(cmsg);
							}

							if (updateMode.get() == UPDATE_MODE_MANUAL) {
								Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_MANUAL);
								mClient.send(cmsg);
							} else if (updateMode.get() == UPDATE_MODE_CHECK) {
								Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_CHECK);
								mClient.send(cmsg);
							} else {
								Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_AUTO);
								mClient.send(cmsg);
							}


							if (updateFlagIgnore.get()) {
								Message cmsg = Message.obtain(null, MSG_FLGUPDIGN_1);
								mClient.send(cmsg);
							} else {
								Message cmsg = Message.obtain(null, MSG_FLGUPDIGN_0);
								mClient.send(cmsg);
							}


						}
					} catch (RemoteException e) {
						// There is nothing special we need to do if the client
						// has crashed.
						Log.wtf(TAG, e);
					}
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				if (mClient != null) {
					Log.i(TAG, "Unregister client");
					try {
						// unlinkToDeath throws NoSuchElementException when no link exists. The
						// catch lets mClient still be cleared.
						mClient.getBinder().unlinkToDeath(mWatchdog, 0);
					} catch (NoSuchElementException e) {
						Log.wtf(TAG, e);
					}
					mClient = null;
				}
				break;
			case MSG_START_UPDATE:
				synchronized (MaintainService.this) {
					Log.i(TAG, "Start update: " + updateAvaliable);
					final int updateVersionCode = preferences.getInt(UPDATE_VERSION_CODE, 0);

					// Recomputes availability from the stored version rather than trusting the
					// cached flag. For example, with a stored 412 and an installed 410 it is true;
					// after that update installs and versionCode becomes 412, it is false and
					// nothing starts.
					updateAvaliable = updateVersionCode > versionCode;
					if (updateAvaliable) {
						// Cancels the pending scheduled check so it does not fire while the
						// install runs.
						mHandler.removeCallbacks(periodicUpdate);
						startUpdate();
					}
				}

				break;
			case MSG_CHECK_UPDATE:

				synchronized (MaintainService.this) {
					Log.i(TAG, "Start check update");

					// Requests are ignored without a registered client or while a manifest request
					// is already in flight. When an update is already known, the client is told so
					// directly and no new request is made.
					if (mClient != null && !checkingUpdate) {
						try {
							if (!updateAvaliable) {
								// An explicit request resets the update interval and
								// starts a fresh manifest request.
								mHandler.removeCallbacks(periodicUpdate);
								updateIntervalExpired = true;
								// checkUpdate returns false when it did not start a task, for
								// instance when offline. The client gets an immediate "no update"
								// instead of waiting for onPostExecute.
								if (!checkUpdate(true)) {
									Message cmsg = Message.obtain(null, MSG_NO_UPDATE_AVAILABLE);
									mClient.send(cmsg);
								}
							}
							else
							{
								Message cmsg = Message.obtain(null, MSG_UPDATE_AVAILABLE);
								mClient.send(cmsg);
							}
						} catch (RemoteException e) {
							Log.wtf(TAG, e);
						}
					}
				}
				break;
			case MSG_START_ALIVE:
				synchronized (MaintainService.this) {
					hasReceivedAlive = true;
					// Alive time is kept in microseconds (nanoTime / 1000), the same unit
					// aliveChecker compares against. Setting hasReceivedAlive arms the reboot
					// check, which stays idle until the first alive message.
					aliveTime = (System.nanoTime()) / 1000;
					Log.i(TAG, "Alive time " + aliveTime);
					if(activeWatchdog == 1 && modelPc.equals(YF_PC)){
						yf_watchdogFeed();
					}
				}
				break;
			case MSG_SET_UPDATE_MODE_MANUAL:
				// Stop automatic checks so a pending periodic check does not
				// run after manual mode was chosen.
				if (mClient == null) break;
				synchronized (MaintainService.this) {
					Log.i(TAG, "Set update mode manual");
					try {
						SharedPreferences.Editor editor = preferences.edit();
						// commit writes the mode synchronously, so onStartCommand reads the new
						// value after a restart.
						editor.putInt(UPDATE_MODE_TAG, UPDATE_MODE_MANUAL).commit();

						updateMode.set(UPDATE_MODE_MANUAL);
						mHandler.removeCallbacks(periodicUpdate);
						updateIntervalExpired = false;
						Log.i(TAG, "set updateMode: " + updateMode.get());
						Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_MANUAL);
						mClient.send(cmsg);
					} catch (RemoteException e) {
						Log.wtf(TAG, e);
					}
				}
				break;
			case MSG_SET_UPDATE_MODE_CHECK:
				if (mClient == null) break;
				synchronized (MaintainService.this) {
					Log.i(TAG, "Set update mode check");
					try {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(UPDATE_MODE_TAG, UPDATE_MODE_CHECK).commit();

						// getAndSet reports whether the mode really changed. Repeating the same
						// request only echoes the mode back and does not post another immediate
						// check.
						final boolean changed = updateMode.getAndSet(UPDATE_MODE_CHECK) !=
								UPDATE_MODE_CHECK;
						if (changed) {
							// Start the first automatic check immediately after
							// this explicit UI transition instead of waiting
							// for the unexpired interval carried from manual
							// mode.
							updateIntervalExpired = true;
							mHandler.removeCallbacks(periodicUpdate);
							mHandler.post(periodicUpdate);
						}
						Log.i(TAG, "set updateMode: " + updateMode.get());
						Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_CHECK);
						mClient.send(cmsg);
					} catch (RemoteException e) {
						Log.wtf(TAG, e);
					}
				}
				break;
			case MSG_SET_UPDATE_MODE_AUTO:
				if (mClient == null) break;
				synchronized (MaintainService.this) {
					Log.i(TAG, "Set update mode auto");
					try {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(UPDATE_MODE_TAG, UPDATE_MODE_AUTO).commit();

						final boolean changed = updateMode.getAndSet(UPDATE_MODE_AUTO) !=
								UPDATE_MODE_AUTO;
						if (changed) {
							// Start the first automatic check immediately
							// instead of waiting for the open interval to expire.
							updateIntervalExpired = true;
							mHandler.removeCallbacks(periodicUpdate);
							mHandler.post(periodicUpdate);
						}
						Log.i(TAG, "set updateMode: " + updateMode.get());
						Message cmsg = Message.obtain(null, MSG_SET_UPDATE_MODE_AUTO);
						mClient.send(cmsg);
					} catch (RemoteException e) {
						Log.wtf(TAG, e);
					}
				}
				break;
			// The ignore flag lives only in memory: onStartCommand resets it to false on each
			// start. While set, it lets non-explicit checks run even in manual mode.
			case MSG_SET_FLGUPDIGN_1:
				synchronized (MaintainService.this) {
					try {
						if (mClient == null) break;
						updateFlagIgnore.set(true);
						Log.i(TAG, "set updateFlagIgnore: " + updateFlagIgnore.get());
						Message cmsg = Message.obtain(null, MSG_FLGUPDIGN_1);
						mClient.send(cmsg);
					} catch (RemoteException e) {
						Log.wtf(TAG, e);
					}
				}
				break;
			case MSG_SET_FLGUPDIGN_0:
				synchronized (MaintainService.this) {
					try {
						if (mClient == null) break;
						updateFlagIgnore.set(false);
						Log.i(TAG, "set updateFlagIgnore: " + updateFlagIgnore.get());
						Message cmsg = Message.obtain(null, MSG_FLGUPDIGN_0);
						mClient.send(cmsg);
					} catch (RemoteException e) {
						Log.wtf(TAG, e);
					}
				}
				break;
			case MSG_CHECK_WDT:
				synchronized (MaintainService.this) {
					Log.i(TAG, "MSG_CHECK_WDT");
					try {
						// Re-reads the watchdog switch from the activity's "StartActivity"
						// preferences, so a change made there takes effect without restarting the
						// service.
						activeWatchdog = getSharedPreferences("StartActivity", MODE_MULTI_PROCESS)
								.getInt(ACTIVE_WATCHDOG, 0);

						// On the matching device model, an enabled watchdog is switched on, fed,
						// and given a 120-second feed time. A disabled one is fed once and then
						// switched off. On other models nothing is sent.
						if (activeWatchdog == 1 && modelPc.equals(YF_PC)) {
							yf_watchdogOn();
							yf_watchdogFeed();
							yf_watchdogFeedTime(WATCHDOG_FEED_TIME);
						} else if (modelPc.equals(YF_PC)) {
							yf_watchdogFeed();
							yf_watchdogOff();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Once quitting is set, startMainActivity returns without relaunching and aliveChecker
			// keeps resetting aliveTime, so neither relaunches nor reboots happen. Register and
			// onStartCommand clear it again.
			case MSG_QUIT_APP:
				synchronized (MaintainService.this) {
					Log.i(TAG, "MSG_QUIT_APP");
					isQuitApp = true;
				}
				break;
			// Replies to the sender's replyTo rather than mClient, so the status can be queried
			// without registering.
			case MSG_UPDATE_STATUS:
				sendUpdateStatus(msg.replyTo);
				break;
						default:

				super.handleMessage(msg);
				break;
			}
		}
	}
	/**
	 * Runs on a binder thread when the registered client's process dies. It only drops the
	 * reference, and the next MSG_REGISTER_CLIENT can attach a new client.
	 */
	private class Watchdog implements IBinder.DeathRecipient {
		@Override
		public void binderDied() {
			mClient = null;
			Log.w("Watchdog", "Main Activity died");
		}
	}

	/**
	 * Carries one manifest result from doInBackground to onPostExecute. version is the manifest's
	 * build number and fileName is derived from it.
	 */
	private class UpdateInfo {
		public int version = 0;
		public String fileName;
		public String sha256;
		public long size;
		public int flags;
	}

	public static final long MINUTES = 60 * 1000;

	/**
	 * One hour (60 * 60,000 ms = 3,600,000 ms) between successful scheduled checks.
	 */
	public static final long UPDATE_INTERVAL = 60 * MINUTES;

	/**
	 * periodicUpdate multiplies this by 12, giving a 60,000 ms retry when a check could not start.
	 */
	public static final int DEFAULT_UPDATE_DELAY = 5000;

	public static final String READUSB = "READUSB";
	public static final String SPEED = "speed";
	public static final String VOLUME = "volume";
	public static final String BRIGHTNESS = "brightness";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String SENSORS = "SENSORS_";
	public static final String ALIVE_TIME = "alive_time";
	public static final String ACTIVE_WATCHDOG = "active_watchdog";

	// launcher
	public static final int DEFAULT_UPDATE_MODE = MaintainService.UPDATE_MODE_MANUAL;
	/**
	 * Default delay before launching the activity. START_DELAY_TAG in the activity's preferences
	 * overrides it, and negative values become 0.
	 */
	public static final int DEFAULT_START_DELAY = 60 * 1000;
	public static final String UPDATE_MODE_TAG = "update_mode";
	public static final String LAUNCHER_TAG = "launcherTag";
	public static final String MESSENGER_TAG = "messengerTag";
	public static final String UPDATE_HOST = "update_host";
	public static final String NOW_UPDATE_HOST = "now_update_host";
	public static final String UNDEFINED_PC = "undefined_pc";
	public static final String  YF_PC = "yf_pc";

	/**
	 * Set once in onCreate from the product model. Only YF_PC enables the vendor broadcasts for
	 * watchdog and reboot.
	 */
	private String  modelPc = UNDEFINED_PC;

	/**
	 * Static so it is shared by all handlers and tasks; it is assigned in onCreate before any
	 * timer or message can use it.
	 */
	protected static SharedPreferences preferences;

	/**
	 * Replaced by the installed package's versionCode in onCreate. The 9999 stays only if that
	 * lookup fails, and in that case only manifests with higher build numbers count as updates.
	 */
	private static int versionCode = 9999;
	private static String updateHost;
	private String nowUpdateHost = "";

	private static int startDelay = DEFAULT_START_DELAY;

	/**
	 * Last alive timestamp in microseconds. Zero or less is treated by aliveChecker as "not set
	 * yet".
	 */
	private long aliveTime = 0;

	private int activeWatchdog = 0;
	private boolean hasReceivedAlive = false;
	/**
	 * Passed to the vendor watchdog as its feed timeout, in seconds.
	 */
	public final static int WATCHDOG_FEED_TIME = 120; //120 sec


	public static final String START_DELAY_TAG = "start_delay";

	private String getPackageNameVersion()
	{
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (final Exception ignored)
		{
			return String.valueOf(versionCode);
		}
	}

	static final String defaultUpdateHost =
			"https://git.vendor.example/owner/app-downloads/raw/branch/main/edge-client/android/";

	static final String updateInfoRequest = "latest-build.json";

	/**
	 * Appends one entry (time, phase, version, detail) to the JSON array stored under
	 * "update_history" and keeps at most 80 entries. The method is synchronized because both the
	 * main thread and background threads call it.
	 */
	private synchronized void recordUpdate(final String phase, final String version, final String detail)
	{
		if (preferences == null) return;
		try {
			final JSONArray old = new JSONArray(preferences.getString("update_history", "[]"));
			final JSONArray history = new JSONArray();
			// Copies only the newest 79 old entries before adding the new one. With 100 stored,
			// copying starts at index 21, keeping 79, plus the new entry gives 80.
			for (int i = Math.max(0, old.length() - 79); i < old.length(); i++) history.put(old.get(i));
			final JSONObject entry = new JSONObject();
			entry.put("at", System.currentTimeMillis());
			entry.put("phase", phase);
			entry.put("version", version);
			entry.put("detail", detail == null ? "" : detail);
			history.put(entry);
			// commit writes the history to disk synchronously.
			if (!preferences.edit().putString("update_history", history.toString()).commit())
			{
				Log.e(TAG, "Cannot persist update history");
			}
		} catch (final Exception e) {
			Log.e(TAG, "Cannot record update history", e);
		}
	}

	/**
	 * Records only real transitions. Repeating the current phase writes no duplicate history
	 * entry.
	 */
	private void setUpdatePhase(final String phase) {
		if (!phase.equals(updatePhase)) {
			updatePhase = phase;
			recordUpdate(phase, updateVersionName, "");
		}
	}

	/**
	 * Packs the update status into a JSON string under the Bundle key "status". "enabled" is true
	 * only in auto mode. Any failure, including a dead target, is only logged.
	 */
	private void sendUpdateStatus(final Messenger target)
	{
		if (target == null) return;
		try {
			final JSONObject state = new JSONObject();
			state.put("enabled", updateMode.get() == UPDATE_MODE_AUTO);
			state.put("phase", updatePhase);
			state.put("history", new JSONArray(preferences.getString("update_history", "[]")));
			state.put("percent", updatePercent);
			state.put("downloaded", updateDownloaded);
			state.put("version", updateVersionName);
			state.put("detail", updateDetail);
			state.put("checked_at", updateCheckedAt);
			// restart_at is always reported as 0.
			state.put("restart_at", 0);
			final Message response = Message.obtain(null, MSG_UPDATE_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString("status", state.toString());
			response.setData(bundle);
			target.send(response);
		} catch (final Exception e) {
			Log.w(TAG, "Cannot send update status", e);
		}
	}

	/**
	 * Launches StartActivity in a new task and hands it a fresh Messenger. The activity can then
	 * send MSG_REGISTER_CLIENT with its own replyTo to become mClient.
	 */
	private Runnable startMainActivity = new Runnable() {

		public void run() {
			Log.i(TAG, "Start main activity ");
			Log.i(TAG, "isQuitApp: " + isQuitApp);
			if(isQuitApp)
				return;
			Intent intent = new Intent(MaintainService.this, StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Pass Messenger to the Intent's extras
			Messenger messenger = new Messenger(new IncomingHandler());
			intent.putExtra(MESSENGER_TAG, messenger);
			startActivity(intent);
			isActivityStarted = true;
		}
	};

	/**
	 * Holds one of the UPDATE_MODE_* values. It is loaded from preferences in onStartCommand and
	 * changed only through the set-mode messages.
	 */
	private AtomicInteger updateMode = new AtomicInteger(UPDATE_MODE_MANUAL);
	private AtomicBoolean updateFlagIgnore = new AtomicBoolean(false);

	public static final String UPDATE_FLAGS_TAG = "update_flags";

	public static final String APKNAME_TAG = "apk_name";
	public static final String MD5HASH_TAG = "md5_hash";
	public static final String UPDATE_FLAGS_IGNORE = "update_flags_ignore";
	public static final String UPDATE_VERSION_CODE = "update_version_code";
	public static final String UPDATE_INFO_REQUEST = "update_info_request";


	private boolean isActivityStarted = false;
	private boolean isOnline = false;
	private boolean isQuitApp = false;

	/**
	 * Gates checkUpdate. It is cleared when a check starts and set again by periodicUpdate, an
	 * explicit check request, or a mode change. This limits scheduled checks to one per interval.
	 */
	private boolean updateIntervalExpired = true;
	/**
	 * True from checkUpdate until onPostExecute, so at most one manifest request is in flight.
	 */
	private boolean checkingUpdate = false;
	private boolean updateAvaliable = false;

	/**
	 * Every manifest result is stored with this flag.
	 */
	public static final int UPDATE_FLAG_FORCE = 1;

	/**
	 * MSG_REGISTER_CLIENT and MSG_UNREGISTER_CLIENT are requests to the service.
	 * MSG_UPDATE_AVAILABLE and MSG_NO_UPDATE_AVAILABLE share their numbers but travel only to the
	 * client.
	 */
	static final public int MSG_REGISTER_CLIENT = 1;
	static final public int MSG_UNREGISTER_CLIENT = 2;
	static final public int MSG_UPDATE_AVAILABLE = 1;
	static final public int MSG_NO_UPDATE_AVAILABLE = 2;
	static final public int MSG_START_UPDATE = 3;
	static final public int MSG_FLGUPDIGN_0 = 4;
	static final public int MSG_FLGUPDIGN_1 = 3;
	static final public int MSG_CHECK_UPDATE = 4;
	static final public int MSG_START_ALIVE = 5;
	static final public int MSG_SET_UPDATE_MODE_MANUAL = 6;
	static final public int MSG_SET_UPDATE_MODE_CHECK = 7;
	static final public int MSG_SET_UPDATE_MODE_AUTO = 8;
	static final public int MSG_SET_FLGUPDIGN_1 = 9;
	static final public int MSG_SET_FLGUPDIGN_0 = 10;
	static final public int MSG_CHECK_WDT = 11;
	static final public int MSG_QUIT_APP = 12;
	static final public int MSG_UPDATE_STATUS = 13;


	static final public int UPDATE_MODE_MANUAL = 0;
	static final public int UPDATE_MODE_CHECK = 1;
	static final public int UPDATE_MODE_AUTO = 2;

	/**
	 * Scheduled check. In manual mode it stops the chain and posts nothing.
	 */
	private Runnable periodicUpdate = new Runnable() {

		public void run() {
			Log.i(TAG, "run()");
			mHandler.removeCallbacks(periodicUpdate);
			if (updateMode.get() == UPDATE_MODE_MANUAL)
				return;
			updateIntervalExpired = true;
			// Marks the waiting state while offline. The connectivity receiver starts the check
			// once the network returns.
			if (!isOnline) setUpdatePhase("waiting_network");
			if (!checkUpdate()) {
				// When no check could start (offline, already checking), it tries again in 60,000
				// ms. When a check started, onPostExecute schedules the next run instead.
				mHandler.postDelayed(periodicUpdate, DEFAULT_UPDATE_DELAY * 12);
			}
		}
	};

	final Handler mHandler = new Handler();

	MyBinder binder = new MyBinder();

	final Watchdog mWatchdog = new Watchdog();


	/**
	 * Updates isOnline on each connectivity broadcast and tries a check. checkUpdate's own guards
	 * decide whether anything runs.
	 */
	private BroadcastReceiver connectivity_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()");
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = manager.getActiveNetworkInfo();
			isOnline = (info != null && info.isConnected());
			checkUpdate();

		}
	};

	private BroadcastReceiver aliveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			// A nonzero "alive" extra refreshes the alive timestamp in the same microsecond unit
			// as MSG_START_ALIVE.
			int task = intent.getIntExtra("alive", 0);
			if (task != 0) {
				aliveTime = (System.nanoTime()) / 1000;
			}
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "binding strat");
		// Each bind gets a new Messenger over a new IncomingHandler. They all act on the same
		// service fields.
		return getMessenger().getBinder();
	}

	/**
	 * Sets up per-process state before any start command: the installed version, the shared
	 * preferences, the two checker timers (first run after one minute), and the device model.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		ConsoleBootstrap.start(this);
		isQuitApp = false;
		String pkg_name = getPackageName();
		try {
			PackageInfo p_info = getPackageManager().getPackageInfo(pkg_name, 0);
			versionCode = p_info.versionCode;
			Log.i(TAG, "Version code: " + Integer.toString(versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception onCreate()", e);
		}
		preferences = getSharedPreferences(TAG, MODE_MULTI_PROCESS);
		// Records an "installed" history entry once per installed versionCode. The next start with
		// the same version skips it, so a successful update shows up as a new entry.
		if (preferences.getInt("history_installed_version", 0) != versionCode) {
			recordUpdate("installed", getPackageNameVersion(), "");
			preferences.edit().putInt("history_installed_version", versionCode).apply();
		}
		mHandler.postDelayed(appsChecker, MINUTES);
		mHandler.postDelayed(aliveChecker, MINUTES);
		aliveTime = (System.nanoTime()) / 1000;

		if (isModelYF023D()) {
			modelPc = YF_PC;
			Log.d(TAG, "model pc: "+ modelPc);
		}
		else {
			modelPc = UNDEFINED_PC;
			Log.d(TAG, "model pc: "+ modelPc);
		}
	}



	/**
	 * Runs on each start or restart. It settles the update endpoint, applies the watchdog setting,
	 * restores saved update progress, schedules the activity launch, and goes foreground.
	 * START_STICKY asks the system to restart the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");

		isQuitApp = false;

		SharedPreferences local_preferences = getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);


		updateHost = local_preferences.getString(UPDATE_HOST, "");
		nowUpdateHost = local_preferences.getString(NOW_UPDATE_HOST, "");
		updateFlagIgnore.set(false);
		// UPDATE_HOST is the persisted selected endpoint and NOW_UPDATE_HOST is
		// the endpoint used as the migration baseline. If the baseline differs
		// from the default host, advance to the default host once; a later
		// user-selected endpoint is not reset on every start.
		if (!nowUpdateHost.equals(defaultUpdateHost) || updateHost.equals("")) {

			local_preferences
					.edit()
					.putString(
							UPDATE_HOST,
							defaultUpdateHost)
					.commit();
			updateHost = local_preferences.getString(UPDATE_HOST, "");
			if (updateHost.equals(defaultUpdateHost))
			{
				local_preferences.edit().putString(NOW_UPDATE_HOST, defaultUpdateHost).commit();
				Log.i(TAG, "set default updateHost");
			}
			else
			{
				Log.i(TAG, "no writebled default updateHost");
			}
			updateHost = defaultUpdateHost;
			preferences
					.edit()
					.remove(UPDATE_VERSION_CODE)
					.remove(APKNAME_TAG)
					.remove("install_attempt_version")
					.apply();
		}
		// Read again here because onCreate runs before any start command and does not load it.
		activeWatchdog = getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS)
				.getInt(ACTIVE_WATCHDOG, 0);
		Log.d(TAG, "activeWatchdog: "+ activeWatchdog);

		if(activeWatchdog == 1 && modelPc.equals(YF_PC)) {
			yf_watchdogOn();
			yf_watchdogFeed();
			yf_watchdogFeedTime(WATCHDOG_FEED_TIME);
		}

		// A stored version above the installed one means a newer build was found earlier. Zero
		// means none is stored.
		final int updateVersionCode = preferences.getInt(UPDATE_VERSION_CODE, 0);
		updateMode.set(preferences.getInt(UPDATE_MODE_TAG, DEFAULT_UPDATE_MODE));

		if (updateVersionCode > versionCode) {
			// A complete APK may already be on disk from an earlier run,
			// so restore its download and install state.
			final File retainedApk = new File(getFilesDir(), "edge-client-" + updateVersionCode + ".apk");
			// A retained APK counts as downloaded only if the file exists and its length equals
			// the saved size. A missing size reads as -1, so it never matches.
			updateDownloaded = retainedApk.isFile() &&
					retainedApk.length() == preferences.getLong("update_size", -1);
			// If install_attempt_version already equals this build, a previous install was
			// launched but the app is still on the old version, so the phase is "retry_required"
			// rather than "downloaded". A saved error message overrides both with "failed".
			setUpdatePhase(updateDownloaded ?
					(preferences.getInt("install_attempt_version", 0) == updateVersionCode ?
							"retry_required" : "downloaded") : "idle");
			updateVersionName = preferences.getString("update_version_name", String.valueOf(updateVersionCode));
			updateDetail = preferences.getString("update_error", "");
			if (!updateDetail.isEmpty()) setUpdatePhase("failed");
		}

		// In check or auto mode, the first check may run as soon as the network is up. Manual mode
		// waits for an explicit request.
		updateIntervalExpired = updateMode.get() != UPDATE_MODE_MANUAL;
		updateAvaliable = updateVersionCode > versionCode;
		Log.i(TAG, "updateMode: " + updateMode.get());
		// Auto mode installs a stored newer build right away unless an install of that same build
		// was already attempted. That keeps a failing install from repeating on every restart.
		if (updateAvaliable && updateMode.get() == UPDATE_MODE_AUTO &&
				preferences.getInt("install_attempt_version", 0) != updateVersionCode) {
			startUpdate();
			updateIntervalExpired = false;
			mHandler.removeCallbacks(periodicUpdate);
			mHandler.postDelayed(periodicUpdate, UPDATE_INTERVAL);
		} else if (updateVersionCode < 0) {
			preferences.edit().putInt(UPDATE_VERSION_CODE, 0).commit();
			updateIntervalExpired = false;
			mHandler.postDelayed(periodicUpdate, UPDATE_INTERVAL);
		}


		startDelay = local_preferences.getInt(START_DELAY_TAG, DEFAULT_START_DELAY);
		if (startDelay < 0) {
			startDelay = 0;
		}
		Log.i(TAG, "startDelay: " + startDelay);
		// Launches the activity after the configured delay. A check that starts before then
		// cancels this post and re-posts it when it finishes.
		mHandler.postDelayed(startMainActivity, startDelay);

		registerReceiver(connectivity_receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		Notification notification = new Notification();
		startForeground(1, notification);

		return START_STICKY;
	}

	/**
	 * Scheduled or connectivity-driven check. It is not explicit, so manual mode skips it unless
	 * the ignore flag is set.
	 */
	private boolean checkUpdate() {
		return checkUpdate(false);
	}

	/**
	 * Returns true only when it started a checkUpdateTask. Every guard that blocks the check
	 * returns false without changing any state.
	 */
	private boolean checkUpdate(final boolean explicitRequest) {

		if (!explicitRequest && updateMode.get() == UPDATE_MODE_MANUAL
				&& !updateFlagIgnore.get())
			return false;

		Log.i(TAG, "checkUpdate()");
		if (!isOnline || !updateIntervalExpired || checkingUpdate)
			return false;

		// Holds back the pending activity launch while the check runs. onPostExecute posts it
		// again.
		if (!isActivityStarted) {
			mHandler.removeCallbacks(startMainActivity);
		}

		SharedPreferences local_preferences = getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		updateHost = defaultUpdateHost;

		// Consumes the interval before the task starts. Further checks wait for periodicUpdate or
		// an explicit request to set it again.
		updateIntervalExpired = false;
		checkingUpdate = true;
		setUpdatePhase("checking");
		updateDetail = "";
		updatePercent = 0;
		updateDownloaded = false;
		updateCheckedAt = System.currentTimeMillis();
		new checkUpdateTask(explicitRequest).execute();
		return true;
	}

	/**
	 * Fetches and checks the manifest, downloads and verifies the APK off the main thread, then
	 * publishes the result on the main thread. A null result means no usable update.
	 */
	private class checkUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {

		private boolean failed = false;
		private final boolean explicitRequest;

		checkUpdateTask(final boolean explicitRequest) {
			this.explicitRequest = explicitRequest;
		}

		@Override
		protected UpdateInfo doInBackground(Void... arg0) {
			try {
				Log.i(TAG, "updateHost: " + updateHost);
				Log.i(TAG, "updateMode: " + updateMode.get());
				Log.i(TAG, "updateFlagIgnore: " + updateFlagIgnore.get());
				// Mode is read again here because it can change between checkUpdate and the
				// background run.
				if (updateMode.get() == UPDATE_MODE_MANUAL && !explicitRequest
						&& !updateFlagIgnore.get()) {
					setUpdatePhase("idle");
					return null;
				}
				final JSONObject manifest = GitApkUpdate.readManifest(
						new URL(defaultUpdateHost + updateInfoRequest));
				final UpdateInfo result = new UpdateInfo();
				result.version = manifest.getInt("build_number");
				// A build number equal to or below the installed versionCode is not an update. For
				// example, 410 against an installed 410 gives "up_to_date".
				if (result.version <= versionCode) {
					setUpdatePhase("up_to_date");
					return null;
				}
				// A manifest without "enabled" counts as enabled. An explicit false pauses the
				// update without an error.
				if (!manifest.optBoolean("enabled", true)) {
					setUpdatePhase("paused");
					return null;
				}
				// A wrong package name, an architecture other than arm64-v8a, or a min_sdk above
				// the running SDK is thrown as an IOException. The catch below then records it as
				// a failure.
				if (!getPackageName().equals(manifest.getString("package_name"))) {
					throw new IOException("Wrong update package");
				}
				if (!"arm64-v8a".equals(manifest.getString("architecture"))) {
					throw new IOException("Wrong update architecture");
				}
				if (manifest.getInt("min_sdk") > Build.VERSION.SDK_INT) {
					throw new IOException("Android version unsupported");
				}
				updateVersionName = manifest.optString("version", String.valueOf(result.version));
				// The file name depends only on the build number, e.g. 412 gives
				// edge-client-412.apk. onStartCommand and startUpdate rebuild the same name to
				// find the file.
				result.fileName = "edge-client-" + result.version + ".apk";
				result.sha256 = manifest.getString("sha256");
				result.size = manifest.getLong("size_bytes");
				result.flags = UPDATE_FLAG_FORCE;
				final File destination = new File(getFilesDir(), result.fileName);
				// The download reports progress as 100 * received / total in long arithmetic, e.g.
				// 5,000,000 of 20,000,000 bytes gives 25.
				setUpdatePhase("downloading");
				// Download and package checks complete before the update state
				// is stored.
				GitApkUpdate.download(new URL(manifest.getString("apk_url")), destination,
						result.size, result.sha256, (received, total) -> updatePercent = (int) (100L * received / total));
				setUpdatePhase("verifying");
				GitApkUpdate.verifyPackage(MaintainService.this, destination, result.version);
				return result;
			} catch (MalformedURLException e) {
				failed = true;
				updateDetail = e.getMessage();
				setUpdatePhase("failed");
				recordUpdate("error_detail", updateVersionName, updateDetail);
				Log.e(TAG, "Exception doInBackground-0", e);

			} catch (Exception e) {
				// Unlike the malformed-URL branch, this stores the error text, so a restart shows
				// "failed". It also clears the install attempt, so a later download of the same
				// build can auto-install again.
				failed = true;
				updateDetail = e.getMessage();
				setUpdatePhase("failed");
				recordUpdate("error_detail", updateVersionName, updateDetail);
				preferences.edit().putString("update_error", e.toString())
						.remove("install_attempt_version").apply();
				Log.e(TAG, "Exception doInBackground", e);
			}

			return null;
		}

		/**
		 * Runs on the main thread. A non-null result is persisted and possibly installed, and the
		 * client is told either way. Afterwards the activity launch and the next scheduled check
		 * are re-posted.
		 */
		protected void onPostExecute(UpdateInfo uInfo) {
			if (uInfo != null) {
				updateAvaliable = true;
				setUpdatePhase(preferences.getInt("install_attempt_version", 0) == uInfo.version ?
						"retry_required" : "downloaded");
				updatePercent = 100;
				updateDownloaded = true;

				// commit stores all of the update's metadata synchronously. startUpdate then reads
				// the version, size and hash back from preferences rather than from uInfo.
				preferences
						.edit()
						.putInt(UPDATE_VERSION_CODE, uInfo.version)
						.putString(APKNAME_TAG, uInfo.fileName)
						.putString("update_version_name", updateVersionName)
						.putString("update_sha256", uInfo.sha256)
						.putLong("update_size", uInfo.size)
						.putString("update_error", "")
						.putInt(UPDATE_FLAGS_TAG, uInfo.flags)
						.commit();
				Log.i(TAG, "Update is avaliable" + ", version: "
						+ Integer.toString(uInfo.version));

				// Auto mode installs at once unless this build was already attempted. Other modes
				// only notify the client, which can then send MSG_START_UPDATE.
				if (updateMode.get() == UPDATE_MODE_AUTO &&
						preferences.getInt("install_attempt_version", 0) != uInfo.version) {
					startUpdate();
				}

				Messenger client = mClient;
				if (client != null && updateMode.get() != UPDATE_MODE_AUTO) {
					Message msg = Message.obtain(null, MSG_UPDATE_AVAILABLE);
					try {
						client.send(msg);
					} catch (RemoteException e) {
						Log.w(TAG, e);
					}
				}

			} else {
				Messenger client = mClient;
				if (client != null) {
					Message msg = Message.obtain(null, MSG_NO_UPDATE_AVAILABLE);
					try {
						client.send(msg);
					} catch (RemoteException e) {
						Log.w(TAG, e);
					}
				}

			}
			// Restores the activity launch that checkUpdate cancelled, if the activity has not
			// started yet.
			if (!isActivityStarted) {
				if (startDelay >= 0)
					mHandler.postDelayed(startMainActivity, startDelay);
			}
			checkingUpdate = false;
			if (updateMode.get() != UPDATE_MODE_MANUAL) {
				mHandler.removeCallbacks(periodicUpdate);

				// After a failure the next check comes in 5 minutes (300,000 ms); otherwise in one
				// hour. Manual mode schedules nothing.
				mHandler.postDelayed(periodicUpdate,
						failed ? 5 * MINUTES
								: UPDATE_INTERVAL);
			}
		}

	}

	/**
	 * Reports root as available when any of three su-related files exists. startUpdate uses this
	 * to choose the silent install path.
	 */
	public static boolean isRootedMethod(){
		return new File("/system/app/Superuser.apk").exists() ||
				new File("/system/xbin/su").exists() ||
				new File("/system/bin/su").exists();
	}

	/**
	 * Asks getprop for the product model and returns true when any output line contains one of the
	 * three marker substrings. Read errors give false, and the process is destroyed in every case.
	 */
	private boolean isModelYF023D()
	{
		Log.d(TAG, "getProductModel()");
		Process process = null;
		try
		{
			final String subline1 = "023D";
			final String subline2 = "RK3566";
			final String subline3 = "020E";
			process = Runtime.getRuntime().exec("getprop ro.product.product.model");
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				Log.d(TAG, line);
				if (line.contains(subline1) || line.contains(subline2) || line.contains(subline3))
					return true;
			}

		} catch (IOException e) {
		} finally {
			if (process != null) process.destroy();
		}

		return false;
	}

	/**
	 * Broadcasts the stored APK's absolute path, with isboot set, to the vendor silent-install
	 * action.
	 */
	private void updateYf(){
		String fileName = preferences.getString(APKNAME_TAG, "");
		try {
			String fileDir = getFilesDir().getAbsolutePath()+"/"+fileName;

			Log.i(TAG, "file update dir: " + fileDir);

			Intent intent = new Intent();
			intent.setAction("com.android.yf_slient_install");
			intent.putExtra("path", fileDir);
			intent.putExtra("isboot", true);
			sendBroadcast(intent);
		} catch (Exception e){
			Log.e(TAG, "updateYf exp: ", e);
		}
	}

	/**
	 * Broadcasts a delayed start request for this package, passing 25 as "delaytime".
	 */
	private void yf_delay_startapp(){
		try {
			Intent intent = new Intent("com.android.yf_delay_startapp");
			intent.putExtra("pkgname", "com.zaldara.broadcaster.client");
			intent.putExtra("delaytime", 25);
			sendBroadcast(intent);

		} catch (Exception e){
			Log.e(TAG, "yf_delay_startapp exp: ", e);
		}
	}

	/**
	 * Set on the main thread before the installer thread starts and cleared through a post to
	 * mHandler, so the flag only changes on the main thread.
	 */
	private boolean installingUpdate = false;

	/**
	 * Verifies the downloaded APK and installs it: silently through root when
	 * available, otherwise through the system package installer.
	 */
	private void startUpdate() {
		// The guards make repeated calls harmless: one install at a time, and only for a stored
		// build newer than the installed one.
		if (installingUpdate) return;
		final int candidate = preferences.getInt(UPDATE_VERSION_CODE, 0);
		if (candidate <= versionCode) return;
		final File apk = new File(getFilesDir(), "edge-client-" + candidate + ".apk");
		installingUpdate = true; setUpdatePhase("verifying"); updateDetail = "";
		// Keep repeated hourly callbacks from overlapping while still
		// authenticating the archive without blocking lifecycle callbacks.
		new Thread(() -> {
			try {
				// Checks the retained file against the saved size and SHA-256, then its package
				// against the expected build, before anything is installed.
				GitApkUpdate.verifyFile(apk, preferences.getLong("update_size", 0), preferences.getString("update_sha256", ""));
				GitApkUpdate.verifyPackage(this, apk, candidate);
				// Record the attempt before launching installation: the process
				// can be terminated during replacement.
				preferences.edit().putInt("install_attempt_version", candidate).apply();

				// With root the install runs on this background thread and ends in
				// "restart_pending". Without root, the installer intent has to be started from the
				// main thread.
				if (isRootedMethod())
				{
					setUpdatePhase("installing");
					GitApkUpdate.installRoot(apk);
					setUpdatePhase("restart_pending");
					preferences.edit().putString("update_error", "").apply();
				}
				else
				{
					mHandler.post(() -> {
						try {
							// The content URI comes from the FileProvider authority
							// "<package>.updates". The read-permission flag lets the system
							// installer open the private file.
							final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
							final Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
							install.setData(uri); install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(install); setUpdatePhase("confirmation");
							Toast.makeText(this, "Update ready: confirm installation in Android", Toast.LENGTH_LONG).show();
						} catch (Exception e) { updateFailed(e); }
					});
				}
			} catch (Exception e) {
				// Failures are handed to the main thread because updateFailed shows a Toast.
				mHandler.post(() -> updateFailed(e));
			} finally {
				// Posted after any failure post, so the flag is cleared only after the failure is
				// handled. A new install can start only once this runs.
				mHandler.post(() -> installingUpdate = false);
			}
		}, "apk-installer").start();
	}

	/**
	 * Runs on the main thread. It records the error, stores it for restarts, and clears the
	 * install attempt so auto mode may try this build again.
	 */
	private void updateFailed(final Exception e) {
		updateDetail = e.getMessage(); setUpdatePhase("failed");
		recordUpdate("error_detail", updateVersionName, updateDetail);
		preferences.edit().putString("update_error", e.toString())
				.remove("install_attempt_version").apply();
		Log.e(TAG, "Update installation failed", e);
		Toast.makeText(this, "Update failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts su, writes each command followed by "exit" to its stdin, then collects stderr until
	 * it closes and logs it with the exit code. If su cannot start, a Toast shows the error.
	 */
	private void execute_as_root(String arg_command[]) {

		try {
			Process process = Runtime.getRuntime().exec("su");

			InputStream es = process.getErrorStream();
			DataOutputStream os = new DataOutputStream(process.getOutputStream());

			for (String single_command : arg_command) {
				os.writeBytes(single_command + "\n");
			}
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			byte[] buffer = new byte[4096];
			String response = new String();

			int read;
			while ((read = es.read(buffer)) > 0) {
				response += new String(buffer, 0, read);
			}

			process.waitFor();
			Log.e(TAG, response.trim() + " (" + process.exitValue() + ")");

		} catch (IOException e) {
			Log.e(TAG, "Exception execute_as_root-0", e);
			Toast.makeText(
					this,
					" Device not rooted.\n error: "
							+ e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		} catch (InterruptedException e) {
			Log.e(TAG, "Exception execute_as_root-1", e);
			Toast.makeText(
					this,
					" Device not rooted.\n error: "
							+ e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Creates a new Messenger and handler on each call. Replies still reach the single mClient,
	 * because the state lives in the service.
	 */
	public Messenger getMessenger() {
		return new Messenger(new IncomingHandler());
	}


	/**
	 * Returns the file's MD5 as 32 lowercase hex digits, or "md5bad" when reading or hashing
	 * fails.
	 */
	private String MD5Hex(String filename) {
		byte[] b = new byte[16384];
		try {
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			MessageDigest md = MessageDigest.getInstance("MD5");
			int len;
			while ((len = bis.read(b)) != -1) {
				md.update(b, 0, len);
			}
			bis.close();
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// OR-ing with 0x100 forces three hex digits so substring keeps a leading zero. For
				// example, byte 0x0A becomes 0x10A, then "10a", then "0a".
				sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100)
						.substring(1, 3));
			}

			Log.v(TAG, "md5sum: " + sb.toString());
			return sb.toString();
		} catch (Exception ex) {
			Log.e(TAG, "Exception MD5Hex", ex);
		}

		return "md5bad";
	}

	// check apps
	private Runnable appsChecker = new Runnable() {

		// Every 45 seconds, looks for this package among foreground processes. If it is missing,
		// it schedules startMainActivity after 5 seconds, and that still returns early when
		// quitting was requested.
		public void run() {
			Log.i(TAG, "apps checker run");
			boolean workRun = false;

			ActivityManager am = (ActivityManager) MaintainService.this
					.getSystemService(Context.ACTIVITY_SERVICE);

			// Look for this app among the foreground processes.
			List<ActivityManager.RunningAppProcessInfo> procInfos = am
					.getRunningAppProcesses();
			Log.d(TAG, "appProcesses: " + procInfos);
			if (procInfos != null) {
				for (final ActivityManager.RunningAppProcessInfo runningProInfo : procInfos) {
					if (runningProInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						if (runningProInfo.processName.equals("com.zaldara.broadcaster.client")) {
							workRun = true;
						}
					}
				}
			}

			if (!workRun) {
				mHandler.postDelayed(startMainActivity, 5 * 1000);
			} else {
				Log.i(TAG, "app worked");
			}

			mHandler.postDelayed(appsChecker, 45 * 1000);
		}
	};

	// reboot the device when no alive message arrives in time
	private Runnable aliveChecker = new Runnable() {

		// Every minute, compares the current time with the last alive report. A gap over
		// 180,000,000 µs (3 minutes) reboots the device: through the vendor broadcast on the
		// matching model, otherwise through a "reboot" command.
		public void run() {
			Log.i(TAG, "alive checker run");
			long time = (System.nanoTime()) / 1000;
			Log.i(TAG, "time: " + time);
			Log.i(TAG, "aliveTime: " + aliveTime);
			// Quitting, or having had no alive message since the process started, resets the
			// timestamp on each run, so no reboot can trigger in those states.
			if (isQuitApp) {
				aliveTime = time;
			}

			if(!hasReceivedAlive){
				aliveTime = time;
			}

			// Example: aliveTime = 1,000,000,000 µs and time = 1,200,000,000 µs give a gap of
			// 200,000,000, which is above 180,000,000 and causes a reboot.
			if (aliveTime < 1) {
				aliveTime = time;
			} else if ((time - aliveTime) > (60 * 1000000) * 3) {

				Log.i(TAG, "not info more than 2 minutes");

				try {
					if(modelPc.equals(YF_PC)){
						yf_reboot();
					}
					else {
						java.lang.Process proc = Runtime.getRuntime().exec(
								new String[]{"reboot"});
						proc.waitFor();
					}

				} catch (Exception exx) {
					Log.e(TAG, "Exception run()");
				}
			}

			mHandler.postDelayed(aliveChecker, MINUTES);
		}
	};

	/**
	 * The vendor watchdog control is sent as broadcasts without extras, except for the feed time.
	 * These are used only when modelPc is YF_PC.
	 */
	private void yf_watchdogOn(){
		Log.d(TAG, "watchdog on()");
		Intent intent = new Intent("com.android.yf_watchdog_on");
		sendBroadcast(intent);
	}

	private void yf_watchdogOff(){
		Log.d(TAG, "watchdog off()");
		Intent intent = new Intent("com.android.yf_watchdog_off");
		sendBroadcast(intent);
	}
	private void yf_watchdogFeed(){
		Log.d(TAG, "watchdog feed()");
		Intent intent = new Intent("com.android.yf_watchdog_feed");
		sendBroadcast(intent);
	}
	/**
	 * Sends the feed timeout in the "time" extra. The callers pass WATCHDOG_FEED_TIME.
	 */
	private void yf_watchdogFeedTime(int time){
		Log.d(TAG, "watchdog feedTime(): " + time);
		Intent intents = new Intent("com.android.yf_watchdog_feed_time");
		intents.putExtra("time", time);
		sendBroadcast(intents);
	}
	private void yf_reboot(){
		Log.d(TAG, "yf_reboot: ");
		Intent intents = new Intent("com.android.yf_reboot");
		sendBroadcast(intents);
	}

}
