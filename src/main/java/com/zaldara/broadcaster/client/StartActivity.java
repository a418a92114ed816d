/*
 * Runs a Qt activity as the bridge between the app and the Android device. It starts and binds
 * MaintainService and exchanges Messenger messages with it for update checks, update mode, the
 * update-ignore flag, the watchdog and update status, keeping the replies in fields that the
 * public static getters read. The static methods reach the device through the activity held in
 * mInstance, so an activity must have been constructed before any of them is called. Methods that
 * use the static context, such as the power timers, health, metrics, disk and worker calls, also
 * need onCreate to have run. Settings are kept in the "Maintain" and "StartActivity"
 * SharedPreferences files, and location fixes arrive through the LocationListener callbacks.
 */
package com.zaldara.broadcaster.client;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The activity registers itself as a LocationListener for GPS and network updates in onCreate and
 * removes itself in onDestroy; each fix is copied into static fields that the static getters
 * return.
 */
public class StartActivity extends QtActivity implements LocationListener {

	public static final String TAG = "StartActivity";
	/**
	 * Assigned in the constructor, so it refers to the most recently constructed activity; most
	 * static methods dereference it without a null check and throw NullPointerException if no
	 * activity exists yet.
	 */
	private static StartActivity mInstance = null;
	/**
	 * Written by IncomingHandler when MSG_UPDATE_STATUS arrives and read by getUpdateStatus;
	 * volatile so a write made on the handler's thread is visible to a caller on another thread.
	 */
	private static volatile String updateStatusSnapshot = "{}";
        private static volatile long updateStatusReceivedAt = 0;
	/**
	 * Application context captured in onCreate; the power-timer broadcasts, yf_ broadcasts,
	 * getRuntimeHealth, getSystemMetrics, getDiskTotal and the worker methods use it, so they need
	 * onCreate to have run first.
	 */
	private static Context context;

	/**
	 * Mirrors the service's mode and starts as manual; only IncomingHandler changes it, when the
	 * service answers with one of the MSG_SET_UPDATE_MODE codes.
	 */
	private static int updateMode = MaintainService.UPDATE_MODE_MANUAL;
	/**
	 * Holds 0 or 1 as last reported by the service through MSG_FLGUPDIGN_0 or MSG_FLGUPDIGN_1.
	 */
	private static int updateFlagIgnore = 0;
	/**
	 * A single request, built once, that repeats every 15 minutes and is tagged "AliveWorker";
	 * startWorker enqueues it under the unique name "AliveWorker" and stopWorker cancels by that
	 * tag, so the name and the tag must stay equal.
	 */
	private static PeriodicWorkRequest aliveWorker = new PeriodicWorkRequest.Builder(AliveWorker.class, 15, TimeUnit.MINUTES).addTag("AliveWorker").build();
	/**
	 * Kept static so setClientFullscreen can record the mode even when no activity exists;
	 * applyClientWindowMode reads it each time the window regains focus.
	 */
	private static volatile boolean clientFullscreen = true;
	private PendingIntent permissionIntent;
	private PendingIntent attachIntent;
	/**
	 * Used as the request code for the overlay settings screen; onActivityResult does not check
	 * the code, so any result triggers the same handling.
	 */
	private static final int STORAGE_PERMISSION_RC = 1;
	private static final int REQUEST_OVERLAY_PERMISSIONS = 100;

	/**
	 * With no activity or no service messenger the method returns "{}" without sending; a
	 * RemoteException from send also yields "{}".
	 */
	public static String getUpdateStatus() {
		if (mInstance == null || mInstance.mService == null)
			return "{}";

		try {
			Message msg = Message.obtain(null, MaintainService.MSG_UPDATE_STATUS);
			msg.replyTo = mInstance.mMessenger;
			mInstance.mService.send(msg);
		} catch (RemoteException e) {
			return "{}";
		}

                // The reply to MSG_UPDATE_STATUS arrives later on the handler behind mMessenger, so this
                // returns the snapshot stored by an earlier reply, not by the request just sent. A
                // snapshot older than 5000 ms is dropped: if it was stored at 10000 ms of uptime,
                // a call at 14999 returns it and a call at 15000 returns "{}". The first call
                // after startup therefore yields "{}".
                long age = SystemClock.elapsedRealtime() - updateStatusReceivedAt;
                return age < 5000 ? updateStatusSnapshot : "{}";
	}

	/**
	 * Created in the constructor; setBrightness posts message 1 to it after storing the value, and
	 * its handler rereads the stored brightness and applies it to the window.
	 */
	private Handler brightnessHandler;

	/**
	 * Reads "brightness" from the "Maintain" preferences (default 50), caps it at 100 and divides
	 * by 100, so a stored 75 sets screenBrightness to 0.75.
	 */
	class BrightnessHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
			int br = myPreferences.getInt("brightness", 50);
			if (br > 100)
				br = 100;
			WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
			layoutpars.screenBrightness = br / 100f;
			getWindow().setAttributes(layoutpars);
		}
	}



        /**
         * Applies the stored brightness directly on the calling thread: a stored 150 is capped to
         * 100 and gives 1.0, and the default 50 gives 0.5.
         */
        public void setBr(){
		SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain",Context.MODE_MULTI_PROCESS);
		int br = myPreferences.getInt("brightness", 50);
		WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
		layoutpars.screenBrightness = (br>100?100:br)/100f;
		getWindow().setAttributes(layoutpars);
        }

	/**
	 * Shows at most one permission dialog per launch and each dialog at most once across launches,
	 * counting attempts in the "StartActivity" preferences; then it starts MaintainService,
	 * captures the context and asks for location updates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mInstance is this activity here, because the constructor assigns it before onCreate
		// runs.
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity",Context.MODE_MULTI_PROCESS);
		int cntAskedOverlay = myPreferences.getInt("action_overlay_permission", 0);
		int cntAskedFiles = myPreferences.getInt("action_files_permission", 0);
		// The overlay dialog takes priority; the files dialog is shown in this launch only when
		// overlay is already granted or has been asked for before.
		if (!checkOverlayPermission() && cntAskedOverlay<1) {
			cntAskedOverlay++;
			myPreferences.edit().putInt("action_overlay_permission", cntAskedOverlay).commit();

			showOverlayPermissionDialog();
		} else if (!checkFilesPermission() && cntAskedFiles<1) {
			// The count is committed before the dialog shows, so a launch that is killed while the
			// dialog is open still counts as asked.
			cntAskedFiles++;
			myPreferences.edit().putInt("action_files_permission", cntAskedFiles).commit();

			showFilesPermissionDialog();
		}

		// The warning appears only once both dialogs have been asked for: on a first launch
		// missing both, only the overlay count becomes 1 and nothing is shown; on the next launch
		// the files count becomes 1 as well, so the toast appears from then on while either
		// permission is missing.
		if ((!checkOverlayPermission() || !checkFilesPermission()) && cntAskedOverlay>0 && cntAskedFiles>0){
			Toast.makeText(this, "Приложение может работать не правильно.",
				    Toast.LENGTH_LONG).show();
		}
		// Запускаем службу maintain.
		serv_intent = new Intent(this, MaintainService.class);
		// serv_intent is created here and reused by bindService in onStart, so onCreate must run
		// before onStart.
		startService(serv_intent);
		context=getApplicationContext();

		Log.d(TAG, "onCreate()");
		try {
			// GPS updates are asked for every 1000 ms or 1 m and network updates every 2000 ms or
			// 10 m; any exception, such as a missing location permission, is swallowed and the
			// location stays at 0.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(locationManager!=null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
			}
		}
		catch(Exception e){

		}
	}

	Intent intent;
	Intent serv_intent;
	MaintainService myService;
	/**
	 * Messenger to MaintainService; null until it comes from the launch intent extra or from
	 * onServiceConnected, and set back to null only by onServiceDisconnected.
	 */
	private Messenger mService = null;
	/**
	 * Set by the MSG_UPDATE_AVAILABLE reply, cleared by MSG_NO_UPDATE_AVAILABLE and by
	 * startUpdate.
	 */
	private AtomicBoolean updateAvaliable = new AtomicBoolean(false);
	/**
	 * Set to true by checkUpdate and setUpdateMode and cleared only by the available or
	 * not-available replies, so isCheckingUpdate stays true until one of those arrives.
	 */
	private AtomicBoolean checkingUpdate = new AtomicBoolean(false);
	private long UPDATE_TIME_INTERVAL = 60 * 1000;
	/**
	 * True when bindService succeeded or the connection was made; onStop unbinds only in that
	 * case.
	 */
	boolean bound = false;
	ServiceConnection sConn;

	/**
	 * Passed as replyTo with the register, unregister and status messages; its IncomingHandler is
	 * created during construction, so replies run on the looper of the thread that constructed the
	 * activity.
	 */
	final Messenger mMessenger = new Messenger (new IncomingHandler());

	/**
	 * Up to API 29 the permission is treated as granted; from API 30 the app must hold all-files
	 * access.
	 */
	private boolean checkFilesPermission() {
		if (Build.VERSION.SDK_INT <= 29) {
			return true;
		} else {
			return Environment.isExternalStorageManager();
		}
	}

	/**
	 * Below API 23 overlay drawing is treated as granted.
	 */
	private boolean checkOverlayPermission() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return Settings.canDrawOverlays(this);
		}
	}

	/**
	 * OK opens the system overlay-permission screen through startActivityForResult so that
	 * onActivityResult runs on return; Cancel warns if overlay is still missing and then chains to
	 * the files dialog when that permission is missing too.
	 */
	private void showOverlayPermissionDialog() {

		// Show alert dialog to the user saying a separate permission is needed
		// Launch the settings activity if the user prefers
		new AlertDialog.Builder(this)
			.setTitle("Разрешите для iTScreen \"Поверх других приложений\"")
			.setMessage("Это необходимо для автоматического запуска приложения при старте системы.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					try{
						// setData below replaces the data given to this constructor, so the
						// package actually sent comes from getPackageName; any exception while
						// opening the screen is swallowed.
						Uri uri = Uri.parse("package:"+"com.zaldara.broadcaster.client");
						Intent settings = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",uri);
						settings.addCategory(Intent.CATEGORY_DEFAULT);
			            settings.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
						startActivityForResult(settings, STORAGE_PERMISSION_RC);
					} catch(Exception e){
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
          				// Let the user know he must enable the permission for the kiosk to operate.
					dialog.cancel();
                               		if(!checkOverlayPermission()){
						Toast.makeText(StartActivity.this, " iTScreen может работать не правильно.",
							    Toast.LENGTH_LONG).show();
					}
					if (!checkFilesPermission()) {
						showFilesPermissionDialog();
					}

				}
			})
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.show();
	}
	

	/**
	 * OK opens the per-app all-files access screen with plain startActivity, so no result comes
	 * back; Cancel only warns when the permission is still missing.
	 */
	private void showFilesPermissionDialog() {

		// Show alert dialog to the user saying a separate permission is needed
		// Launch the settings activity if the user prefers
		new AlertDialog.Builder(this)
			.setTitle("Разрешите для iTScreen \"Доступ к хранилищу\"")
			.setMessage("Это необходимо для загрузки и хранения медиа файлов.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					try{
						Uri uri = Uri.parse("package:"+"com.zaldara.broadcaster.client");
						Intent settings = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",uri);
						settings.addCategory(Intent.CATEGORY_DEFAULT);
			            settings.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
						startActivity(settings);
					} catch(Exception e){
						// If the per-app screen cannot be started, the general all-files access
						// list is opened instead, with no package attached.
						Intent settings = new Intent();
						settings.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
						startActivity(settings);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
          				// Let the user know he must enable the permission for the kiosk to operate.
						dialog.cancel();
						if (!checkFilesPermission()) {
							Toast.makeText(StartActivity.this, " iTScreen может работать не правильно.",
								    Toast.LENGTH_LONG).show();
						}
				}
			})
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.show();
	}

	/**
	 * After the overlay settings screen returns, the files dialog is shown again whenever
	 * all-files access is still missing, without touching the stored ask count, and a warning is
	 * added if overlay is also still missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!checkFilesPermission()) {
			if(!checkOverlayPermission()){
				Toast.makeText(StartActivity.this, " iTScreen может работать не правильно.",
					    Toast.LENGTH_LONG).show();
			}
			showFilesPermissionDialog();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the default back handling, so the back key
		// does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is ignored.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Written by the location callbacks and read by the static getters; stays 0 until the first
	 * fix and holds the values as float.
	 */
	static private float longitude=0;
	static private float latitude=0;
	static private float speed=0;


	/**
	 * Both providers feed the same fields, so the most recent fix from either GPS or network wins;
	 * a null location is ignored.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {
		if(location!=null){
			latitude=(float)location.getLatitude();
			longitude=(float) location.getLongitude();
			speed=(float)location.getSpeed();
			Log.d(TAG, "Широта: "+latitude);
			Log.d(TAG, "Долгота: "+longitude);
			Log.d(TAG, "Скорость: "+speed);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Seeds the fields from the provider's last known location as soon as it is enabled, without
	 * waiting for a fresh fix.
	 */
	@Override
	public void onProviderEnabled(String provider) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationManager!=null) {
			android.location.Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				latitude = (float) location.getLatitude();
				longitude = (float) location.getLongitude();
				speed = (float) location.getSpeed();
				Log.d(TAG, "Широта: " + latitude);
				Log.d(TAG, "Долгота: " + longitude);
				Log.d(TAG, "Скорость: " + speed);
			}
		}
	}

	public static float getLatitude(){
		return latitude;
	}
	public static float getLongitude(){
		return longitude;
	}
	public static float getSpeed(){
		return speed;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * The flag is stored before the instance check, so a call with no activity still takes effect
	 * at the next focus gain; window changes are posted to the UI thread because the window may
	 * only be touched there.
	 */
	static public void setClientFullscreen(boolean mode) {
		clientFullscreen = mode;
		if (mInstance != null) {
			StartActivity activity = mInstance;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.applyClientWindowMode();
				}
			});
		}
	}

	/**
	 * Fullscreen adds FLAG_FULLSCREEN and hides the status and navigation bars in immersive mode;
	 * the other mode clears the flag and resets system UI to visible.
	 */
	private void applyClientWindowMode() {
		if (clientFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The mode is reapplied each time focus returns, since the system can clear the immersive
		// flags while the window is away.
		if (hasFocus) {
			applyClientWindowMode();
		}
		// Brightness and keep-screen-on are applied on every focus change, including focus loss,
		// using the same 0-to-100 cap as setBr.
		SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain",Context.MODE_MULTI_PROCESS);
        int br = myPreferences.getInt("brightness", 50);
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        layoutpars.screenBrightness = (br>100?100:br)/100f;
        getWindow().setAttributes(layoutpars);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Uses the service Messenger from the launch intent when one is present and binds otherwise;
	 * registration of mMessenger then happens here or in onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		sConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder serv) {
				Log.d(TAG, "Maintain onServiceConnected");
				try {
					mService = new Messenger(serv);
					if (mService != null) {
						Message msg = Message.obtain(null, MaintainService.MSG_REGISTER_CLIENT);
						msg.replyTo = mMessenger;
						try {
							mService.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					Log.d(TAG, "service not getted " + e.getMessage());
				}
				// bound is set to true even when the registration send failed, so onStop still
				// unbinds.
				bound = true;
			}

			// Clearing mService makes the static send methods skip sending until the service
			// connects again.
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Maintain onServiceDisconnected");
				mService = null;
				bound = false;
			}
		};
		// The service Messenger may arrive as the "messengerTag" extra of the launch intent; the
		// activity binds only when it does not. MSG_REGISTER_CLIENT registers mMessenger with the service,
		// both here and in onServiceConnected.
		mService = getIntent().getParcelableExtra("messengerTag");
		if(mService==null){
			Log.d(TAG, "bind Service from Activity");
			bound = bindService(serv_intent, sConn, Context.BIND_AUTO_CREATE);
		}
		if (mService != null) {
			Message msg = Message.obtain(null, MaintainService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	// Keep-screen-on and brightness are applied here only on the launch-extra path; on the
        	// binding path they come from onWindowFocusChanged.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain",Context.MODE_MULTI_PROCESS);
	        int br = myPreferences.getInt("brightness", 50);
	        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
	        layoutpars.screenBrightness = (br>100?100:br)/100f;
	        getWindow().setAttributes(layoutpars);
		}


	}

	/**
	 * Unregisters and unbinds, but mService keeps its value, since only onServiceDisconnected
	 * clears it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		Log.d("BroadCast", "called onStop");
		if (mService != null) {
			// MSG_UNREGISTER_CLIENT is sent on stop with the same replyTo used for registration.
			Message msg = Message.obtain(null, MaintainService.MSG_UNREGISTER_CLIENT);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (bound) {
			unbindService(sConn);
			bound = false;
		}
	}

	@Override
	protected void onDestroy() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Removes the location updates registered in onCreate so the system stops calling this
		// activity.
		if (locationManager != null) locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Records this activity as the static instance and builds the brightness handler, which clamps
	 * the stored value to 0..100: -5 gives 0.0 and 130 gives 1.0.
	 */
	public StartActivity() {
		mInstance=this;
		brightnessHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
				int br = myPreferences.getInt("brightness", 50);
				if (br > 100)
					br = 100;
				if (br < 0)
					br = 0;
				WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
				layoutpars.screenBrightness = br / 100f;
				getWindow().setAttributes(layoutpars);
			}
		};
	}


	/**
	 * Read from the "StartActivity" preferences, falling back to
	 * MaintainService.DEFAULT_START_DELAY when nothing is stored.
	 */
	public static int getStartDelay() {
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity",Context.MODE_MULTI_PROCESS);
		return myPreferences.getInt("start_delay", MaintainService.DEFAULT_START_DELAY);
	}


	/**
	 * commit writes synchronously, so a getStartDelay call made right after returns the new value.
	 */
	public static void setStartDelay(int value) {
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity",Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = myPreferences.edit();
		editor.putInt("start_delay", value);
		editor.commit();
	}

	/**
	 * Sends MSG_START_ALIVE with no replyTo; nothing happens when the service messenger is absent.
	 */
	static public void sendAliveFlag() {
		if (mInstance.mService != null) {
			Message msg = Message.obtain(null, MaintainService.MSG_START_ALIVE);
		 	try {
				mInstance.mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Exception sendAliveFlag()", e);
        		}
		}
	}

	public static int getUpdateMode() {
		return updateMode;
	}

	public static void setUpdateMode(int value) {
		if (mInstance.mService != null) {
			Log.d(TAG, "set update mode: "+value);
			// checkingUpdate is set before sending and stays true until an available or
			// not-available reply clears it.
			mInstance.checkingUpdate.set(true);
			try {
				Message msg;
				// Manual and check modes send their MSG_SET_UPDATE_MODE code, and any other value
				// sends the auto one. updateMode itself changes only when the service answers with
				// that code in IncomingHandler, so getUpdateMode reports the service's mode.
				if(value==MaintainService.UPDATE_MODE_MANUAL) msg = Message.obtain(null, MaintainService.MSG_SET_UPDATE_MODE_MANUAL);
				else if(value==MaintainService.UPDATE_MODE_CHECK)  msg = Message.obtain(null, MaintainService.MSG_SET_UPDATE_MODE_CHECK);
				else msg = Message.obtain(null, MaintainService.MSG_SET_UPDATE_MODE_AUTO);
				mInstance.mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Exception checkUpdate()", e);
			}


		} else
		{
			Log.d(TAG, "service not started");
		}
	}


	/**
	 * Compares the installed versionCode with "update_version_code" from the "Maintain"
	 * preferences: installed 41 with stored 42 gives true, and stored 0 or 41 gives false; if the
	 * package lookup fails the installed value stays 9999, so only a stored value above 9999
	 * reports an update.
	 */
	static public boolean isUpdateAvaliable() {
		int currentVerCode=9999;
		String packageName = mInstance.getPackageName();
		try {
			android.content.pm.PackageInfo pinfo = mInstance.getPackageManager().getPackageInfo(packageName,0);
			currentVerCode = pinfo.versionCode;
			Log.i(TAG,"Version code: "+Integer.toString(currentVerCode));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception isUpdateAvaliable()", e);
		}

		SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain", Context.MODE_MULTI_PROCESS);
		int update_version_code = myPreferences.getInt("update_version_code", 0);
		Log.i(TAG,"Version code: "+Integer.toString(currentVerCode)+" new Version="+Integer.toString(update_version_code));
		return (update_version_code > currentVerCode);
	}

	/**
	 * checkingUpdate is raised before the send; if the send throws, nothing clears it, so
	 * isCheckingUpdate keeps returning true.
	 */
	static public void checkUpdate() {
		if (mInstance.mService != null) {
			Log.d(TAG, "start check update");
			mInstance.checkingUpdate.set(true);
			Message msg = Message.obtain(null, MaintainService.MSG_CHECK_UPDATE);
		 	try {
				mInstance.mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Exception checkUpdate()", e);
        		}

		} else
		{
			Log.d(TAG, "service not started");
		}
	}

	static public boolean isCheckingUpdate() {
		return mInstance.checkingUpdate.get();
	}

	/**
	 * Reports only whether a service Messenger is held, not whether the service process is still
	 * alive.
	 */
	static public boolean isServiceRunning() {
		return (mInstance.mService != null);
	}

	static public void startUpdate() {
		
		Log.d(TAG, "start manual update");
		 if (mInstance.mService != null) {
			// The available flag is cleared before MSG_START_UPDATE is sent, so it stays false
			// unless a new MSG_UPDATE_AVAILABLE reply comes later.
			mInstance.updateAvaliable.set(false);
			Message msg = Message.obtain(null, MaintainService.MSG_START_UPDATE);
		 	try {
				mInstance.mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Exception startUpdate()", e);
        		}
		} else
		{
			Log.d(TAG, "service not found");
		}
		
	}

	/**
	 * Returns 0 when the package info cannot be found.
	 */
	static public int getVersionCode()
    	{
		int currentVerCode=0;
		try {
			android.content.pm.PackageInfo pinfo = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(),0);
			currentVerCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception getVersionCode()", e);
		}
		return currentVerCode;
   	}

	/**
	 * Returns "0" when the package info cannot be found.
	 */
	static public String getVersionName()
    	{
		String ver="0";
		try {
			android.content.pm.PackageInfo pinfo = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(),0);
			ver = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception getVersionName()", e);
		}
        return ver;
    	}

    static public int getSdkVersionCode()
	{
		return Build.VERSION.SDK_INT;
	}

		/**
		 * Returns the raw integer text of a sysfs sensor with no unit conversion: on API 22 hwmon
		 * temp2_input is read, on other levels thermal_zone0; 0 is returned when the file cannot
		 * be read, and non-numeric text makes parseInt throw NumberFormatException, which this
		 * method does not catch.
		 */
		static public int getTemp()
	{
		int temp=0;
		{
			if (getSdkVersionCode() != 22) {
				String tm_str = readFile("/sys/devices/virtual/thermal/thermal_zone0/temp", '\n');
				if (tm_str != null)
					temp = Integer.parseInt(tm_str);
				// When the first reading is above 10000, the same file is read once more and that
				// value replaces it.
				if (temp > 10000) {
					tm_str = readFile("/sys/devices/virtual/thermal/thermal_zone0/temp", '\n');
					if (tm_str != null)
						temp = Integer.parseInt(tm_str);
				}
			} else {
				String tm_str = readFile("/sys/class/hwmon/hwmon0/device/temp2_input", '\n');
				if (tm_str != null)
					temp = Integer.parseInt(tm_str);
			}
		}
		return temp;
	}

	/**
	 * Reads hwmon temp1_input regardless of API level; 0 when the file is unreadable.
	 */
	static public int getTemp0()
	{
		int temp=0;
		String tm_str = readFile("/sys/class/hwmon/hwmon0/device/temp1_input",'\n');
		if (tm_str != null)
			temp = Integer.parseInt(tm_str);
		return temp;
	}

	/**
	 * On API 22 reads hwmon temp1_input, on other levels thermal_zone1.
	 */
	static public int getTemp1()
	{
		int temp=0;
		{
			if (getSdkVersionCode() != 22) {
				String tm_str = readFile("/sys/devices/virtual/thermal/thermal_zone1/temp", '\n');
				if (tm_str != null)
					temp = Integer.parseInt(tm_str);
			} else {
				String tm_str = readFile("/sys/class/hwmon/hwmon0/device/temp1_input", '\n');
				if (tm_str != null)
					temp = Integer.parseInt(tm_str);
			}
		}
		return temp;
	}

	static public int getTemp2()
	{
		int temp=0;
		String tm_str = readFile("/sys/devices/platform/s5p-tmu/temperature",'\n');
		if (tm_str != null)
			temp = Integer.parseInt(tm_str);
		return temp;
	}

	/**
	 * Performs one read of at most 4096 bytes and returns the text up to the first term character,
	 * or all bytes read if none is found: "45000\n" gives "45000"; a missing file, an I/O error or
	 * an empty file gives null.
	 */
	private static String readFile(String filePath,char term) {
		byte[] mBuffer = new byte[4096];
		// Disk reads are allowed for this thread only while reading, and the finally block
		// restores the previous StrictMode policy on every path.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
		FileInputStream is = null;

		try {
			is = new FileInputStream(filePath);
			int num = is.read(mBuffer);
			is.close();

			if (num > 0) {
				int i;
				for (i=0; i < num; i++)
					if (mBuffer[i] == term)
						break;

				// Bytes are decoded with the platform default charset.
				return new String(mBuffer, 0, i);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}

			StrictMode.setThreadPolicy(oldPolicy);
		}

		return null;
	}

	static public void shutdown() {
		try {
        		Log.i(TAG, "Shutdown");
        		// Runs "reboot -p" and waits for it; any failure is only printed.
        		Process proc = Runtime.getRuntime().exec(new String[]{ "reboot", "-p" });
        		proc.waitFor(); 
		}catch (Exception ex) {
            		ex.printStackTrace();
        	}
	}

	static public void reboot() {
		try {
			Log.i(TAG, "reboot()");
			{
				// The fallback below runs only when exec or waitFor throws; a command that starts
				// and exits with an error code does not trigger it.
				Process proc = Runtime.getRuntime().exec(new String[]{ "reboot" });
				proc.waitFor();
			}
        	}catch (Exception ex) {
            		ex.printStackTrace();
			try{ 
				// PowerManager.reboot is tried when the shell command could not be run; its
				// failure is printed too.
				PowerManager powerManager = (PowerManager) mInstance.getSystemService(Context.POWER_SERVICE);
				powerManager.reboot("reboot");
			}catch (Exception ext) {
            			ext.printStackTrace();
			}
        	}
	}

	/**
	 * Stores the value unclamped and commits it before posting, so the handler reads the new
	 * value; the handler does the 0..100 clamping.
	 */
	public static void setBrightness(int vol) {
		SharedPreferences myPreferences = mInstance.getSharedPreferences("Maintain", Context. MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = myPreferences.edit();
		editor.putInt("brightness", vol);
		editor.commit();
		mInstance.brightnessHandler.sendEmptyMessage(1);
	}

	/**
	 * Clamps to 0..100 and scales to the music stream maximum with truncation: with a maximum of
	 * 15, 50 gives 7.5 and sets 7; flag 0 changes the volume without showing the volume UI.
	 */
	public static void setVolume(int vol) {
		
		if (vol > 100)
			vol = 100;
		if (vol < 0)
			vol = 0;

		float percent = vol / 100f;
		AudioManager audio = (AudioManager)mInstance.getSystemService(Context.AUDIO_SERVICE);
		int MAX = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int SET = (int) (MAX * percent);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, SET, 0);

	}

	/**
	 * Always returns an empty string.
	 */
	public static String readDeviceInfo() {
		return "";
	}

	/**
	 * The argument is treated as seconds: it is multiplied by 1000 and used as epoch milliseconds,
	 * so 90 sets 90000 ms; the cast to long comes before the multiplication, so 2000000000 becomes
	 * 2000000000000 instead of overflowing int.
	 */
	public static void setDate(int ms) {
		Log.d("SSTTAA", "set Date ms="+ms);
		if((ms/1000)<Integer.MAX_VALUE){
			AlarmManager alarm = (AlarmManager) mInstance.getSystemService(Context.ALARM_SERVICE);
			alarm.setTime((long)(ms)*1000);
			SystemClock.setCurrentTimeMillis((long)(ms)*1000);

		}
	}


	/**
	 * Turns airplane mode on and then straight back off, which drops and restarts the radios; each
	 * step writes the global setting and broadcasts the change.
	 */
	static public void onOffAirMode()
	{
		Log.i(TAG, "Air mode...");
		setAirMode(true);
		setAirMode(false);
	}

	static private void setAirMode(final boolean value)
	{
		// Writing Settings.Global needs a system-level permission; without it putInt throws and
		// the broadcast below is not sent.
		Settings.Global.putInt(mInstance.getContentResolver(),
		Settings.Global.AIRPLANE_MODE_ON, value ? 1 : 0);
		Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		i.putExtra("state", value);
		mInstance.sendBroadcast(i);
	}

	/**
	 * Splits ms into local calendar fields with a 1-based month and broadcasts a power timer whose
	 * on time is ms and whose off time is the same moment one year later, so for year Y month M
	 * timeon is {Y, M, ...} and timeoff is {Y+1, M, ...}; the timer is enabled only when ms is
	 * positive.
	 */
	public static void setTimePowerOn(long ms) {
		try{
			Log.d(TAG, "setTimePowerOn: " + ms);
			Intent intent = new Intent();
			Date m_date = new Date(ms);
			int[] timeon = new int[5];
			int[] timeoff = new int[5];

			Calendar YZ_datetime = new GregorianCalendar();
			YZ_datetime.setTime(m_date);

			int year = YZ_datetime.get(Calendar.YEAR);
			int month = YZ_datetime.get(Calendar.MONTH) + 1;
			int day = YZ_datetime.get(Calendar.DATE);
			int hours = YZ_datetime.get(Calendar.HOUR_OF_DAY);
			int mins = YZ_datetime.get(Calendar.MINUTE);

			timeoff[0] = year+1;
			timeoff[1] = month;
			timeoff[2] = day;
			timeoff[3] = hours;
			timeoff[4] = mins;
			
			timeon[0] = year;
			timeon[1] = month;
			timeon[2] = day;
			timeon[3] = hours;
			timeon[4] = mins;

			intent.setAction("com.android.yf_set_timer_swtich");
			intent.putExtra("timeoff", timeoff);
			intent.putExtra("timeon", timeon);
			intent.putExtra("enable", ms > 0);
			// context must have been set by onCreate; otherwise the NullPointerException is caught
			// and only printed.
			context.sendBroadcast(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The mirror of setTimePowerOn: the off time is ms and the on time is one year later; the
	 * timer is always enabled, even for ms of 0.
	 */
	public static void setTimePowerOff(long ms) {
		try{
			Log.d(TAG, "setTimePowerOff: " + ms);
			Intent intent = new Intent();
			Date m_date = new Date(ms);
			int[] timeoff = new int[5];
			int[] timeon = new int[5];

			Calendar YZ_datetime = new GregorianCalendar();
			YZ_datetime.setTime(m_date);

			int year = YZ_datetime.get(Calendar.YEAR);
			int month = YZ_datetime.get(Calendar.MONTH) + 1;
			int day = YZ_datetime.get(Calendar.DATE);
			int hours = YZ_datetime.get(Calendar.HOUR_OF_DAY);
			int mins = YZ_datetime.get(Calendar.MINUTE);

			timeon[0] = year+1;
			timeon[1] = month;
			timeon[2] = day;
			timeon[3] = hours;
			timeon[4] = mins;
			
			timeoff[0] = year;
			timeoff[1] = month;
			timeoff[2] = day;
			timeoff[3] = hours;
			timeoff[4] = mins;

			intent.setAction("com.android.yf_set_timer_swtich");
			intent.putExtra("timeon", timeon);
			intent.putExtra("timeoff", timeoff);
			intent.putExtra("enable", true);
			context.sendBroadcast(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Converts two timestamps into 1-based calendar fields with a single reused Calendar, msOn
	 * into timeon and msOff into timeoff, and always enables the timer.
	 */
	public static void setTimePowerOnOff(long msOn, long msOff) {
		try{
			Log.d(TAG, "setTimePowerOnOff on: "+msOn+", off: "+msOff);
			Intent intent = new Intent();
			Date m_date = new Date(msOn);
			int[] timeoff = new int[5];
			int[] timeon = new int[5];

			Calendar YZ_datetime = new GregorianCalendar();
			YZ_datetime.setTime(m_date);

			timeon[0] = YZ_datetime.get(Calendar.YEAR);
			timeon[1] = YZ_datetime.get(Calendar.MONTH) + 1;
			timeon[2] = YZ_datetime.get(Calendar.DATE);
			timeon[3] = YZ_datetime.get(Calendar.HOUR_OF_DAY);
			timeon[4] = YZ_datetime.get(Calendar.MINUTE);

			m_date = new Date(msOff);
			YZ_datetime.setTime(m_date);

			timeoff[0] = YZ_datetime.get(Calendar.YEAR);
			timeoff[1] = YZ_datetime.get(Calendar.MONTH) + 1;
			timeoff[2] = YZ_datetime.get(Calendar.DATE);
			timeoff[3] = YZ_datetime.get(Calendar.HOUR_OF_DAY);
			timeoff[4] = YZ_datetime.get(Calendar.MINUTE);

			intent.setAction("com.android.yf_set_timer_swtich");
			intent.putExtra("timeon", timeon);
			intent.putExtra("timeoff", timeoff);
			intent.putExtra("enable", true);
			context.sendBroadcast(intent);

		} catch (Exception ex) {
			Log.d(TAG, "setTimePowerOnOff exp");
			ex.printStackTrace();
		}
	}

	/**
	 * Only sends the broadcast; what happens next depends on whatever receiver handles that
	 * action.
	 */
	public static void yf_shutdown() {
		try{
			Log.d(TAG, "yf_shutdown: ");
			Intent intent = new Intent("com.android.yf_shutdown");
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only sends the broadcast; what happens next depends on whatever receiver handles that
	 * action.
	 */
	public static void yf_reboot() {
		try{
			Log.d(TAG, "yf_reboot: ");
			Intent intent = new Intent("com.android.yf_reboot");
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs getprop for the model property and joins its output lines with commas, so two lines "A"
	 * and "B" give "A,B"; no output gives "" and an IOException also gives "".
	 */
	public static String getProductModel() {
		Log.d(TAG, "getProductModel()");
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("getprop ro.product.product.model");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log=new StringBuilder();
			String line;
			int cnt_lines=0;
			while ((line = bufferedReader.readLine()) != null) {
				if(cnt_lines>0) log.append(",");
				log.append(line);
				cnt_lines++;
			}
			return log.toString();

		} catch (IOException e) {
			return "";
		} finally {
			// The process is destroyed on every path, including an early return from the try
			// block.
			if (process != null) process.destroy();
		}
	}

	/**
	 * Returns true as soon as any output line contains one of the three substrings, and false when
	 * none matches or the command fails.
	 */
	public static boolean isModelYF023D() {
		Log.d(TAG, "isModelYF023D()");
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("getprop ro.product.product.model");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String subline1="023D";
			String subline2="RK3566";
			String subline3="020E";
			while ((line = bufferedReader.readLine()) != null) {
				if(line.contains(subline1) || line.contains(subline2) || line.contains(subline3))
					return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}

	/**
	 * Builds a JSON object with uptime in seconds and the wifi and ethernet states; both start as
	 * "unknown" and become "available" or "unavailable" once ConnectivityManager is obtained, so
	 * one connected Wi-Fi network gives wifi "available" and ethernet "unavailable".
	 */
	public static String getRuntimeHealth() {
		JSONObject health = new JSONObject();
		try {
			health.put("uptime_seconds", SystemClock.elapsedRealtime() / 1000);
			health.put("wifi", "unknown");
			health.put("ethernet", "unknown");

			ConnectivityManager connectivityManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				boolean wifiConnected = false;
				boolean ethernetConnected = false;
				Network[] networks = connectivityManager.getAllNetworks();
				for (Network network : networks) {
					NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
					NetworkInfo info = connectivityManager.getNetworkInfo(network);
					// A network counts only when its capabilities and info are both present and it
					// reports connected.
					if (caps == null || info == null || !info.isConnected())
						continue;
					wifiConnected |= caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					ethernetConnected |= caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
				}
				health.put("wifi", wifiConnected ? "available" : "unavailable");
				health.put("ethernet", ethernetConnected ? "available" : "unavailable");
			}
		} catch (Exception e) {
			// Return whatever has been collected so far.
		}
		return health.toString();
	}

	/**
	 * Baselines from the previous call, -1 meaning no sample yet; the method is synchronized so
	 * concurrent calls cannot interleave reads and writes of these fields.
	 */
	private static long metricsWall = -1;
	private static long metricsProcess = -1;
	private static long metricsCpuTotal = -1;
	private static long metricsCpuIdle = -1;

	/**
	 * Reports app and system CPU as differences between consecutive calls, so the first call
	 * carries no CPU keys; cores is at least 1, and the baselines are replaced after each call
	 * whether or not a percentage was produced.
	 */
	public static synchronized String getSystemMetrics() {
		JSONObject metrics = new JSONObject();
		try {
			long wall = SystemClock.elapsedRealtime();
			long processCpu = android.os.Process.getElapsedCpuTime();
			int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
			metrics.put("cores", cores);
			metrics.put("uptime", wall / 1000);
			boolean fresh = SystemResourceUsage.fresh(metricsWall, wall);
			// appCpu is added only when SystemResourceUsage.fresh accepts the previous wall time
			// and the process CPU time has not gone backwards.
			if (fresh && processCpu >= metricsProcess) {
				metrics.put("appCpu", SystemResourceUsage.percent(
					processCpu - metricsProcess,
					wall - metricsWall,
					cores));
			}
			metricsWall = wall;
			metricsProcess = processCpu;

			try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
				// cpuCounters' result is read as total at index 0 and idle at index 1 from the
				// first line of /proc/stat.
				long[] cpu = SystemResourceUsage.cpuCounters(reader.readLine());
				// Total must grow and idle must not shrink: totals 1000 then 1200 with idle 800
				// then 950 give totalDiff 200 and idleDiff 150, so 50 busy and 200 total are
				// passed to percent.
				if (fresh && metricsCpuTotal >= 0 && cpu[0] > metricsCpuTotal
					&& cpu[1] >= metricsCpuIdle) {
					long totalDiff = cpu[0] - metricsCpuTotal;
					long idleDiff = cpu[1] - metricsCpuIdle;
					metrics.put("cpu", SystemResourceUsage.percent(
						totalDiff - idleDiff, totalDiff, 1));
				}
				metricsCpuTotal = cpu[0];
				metricsCpuIdle = cpu[1];
			} catch (Exception cpuError) {
				// A failed read resets both baselines, so the next call records fresh counters and
				// skips the cpu key.
				metricsCpuTotal = -1;
				metricsCpuIdle = -1;
			}

			// Memory and disk keys are filled in a separate try, so a failure here drops only
			// these keys and leaves the CPU values already collected.
			try {
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				ActivityManager activity = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				activity.getMemoryInfo(memory);
				metrics.put("ramTotal", memory.totalMem);
				metrics.put("ramAvailable", memory.availMem);
				metrics.put("lowMemory", memory.lowMemory);
				metrics.put("ramThreshold", memory.threshold);
				StatFs dataDir = new StatFs(context.getFilesDir().getAbsolutePath());
				metrics.put("diskTotal", dataDir.getTotalBytes());
				metrics.put("diskAvailable", dataDir.getAvailableBytes());
			} catch (Exception ignored) {}
		} catch (Exception ignored) {}
		return metrics.toString();
	}

	/**
	 * Multiplies available blocks by block size for the data partition: 1,000,000 blocks of 4096
	 * bytes give 4,096,000,000.
	 */
	public static long getDiskAvailable() {
		Log.d(TAG, "getDiskAvailable()");
		final File path = Environment.getDataDirectory();
		final StatFs stat = new StatFs(path.getAbsolutePath());
		final long blockSize = stat.getBlockSizeLong();
		final long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	/**
	 * Returns 0 below API 26 or when StorageStatsManager throws IOException.
	 */
	public static long getDiskTotal() {
		Log.d(TAG, "getDiskTotal()");
		long total=0;
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				StorageStatsManager ssm = context.getSystemService(StorageStatsManager.class);
				total = ssm.getTotalBytes(StorageManager.UUID_DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total;
	}


	public static String getUpdateHost()
	{
		Log.d(TAG, "getUpdateHost()");
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		// An unset host yields "".
		return myPreferences.getString("update_host", "");
	}


	public static void setUpdateHost(String url)
	{
		Log.d(TAG, "setUpdateHost: "+url);
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		myPreferences.edit().putString("update_host",url).commit();
	}

	public static int getUpdateFlagsIgnore()
	{
		Log.d(TAG, "getUpdateFlagsIgnore()");
		// Returns the mirrored value, which changes only after the service replies, not when
		// setUpdateFlagsIgnore is called.
		return updateFlagIgnore;
	}

	public static void setUpdateFlagsIgnore(int flg)
	{
		Log.d(TAG, "setUpdateFlagsIgnore: "+flg);
		try {
			Message msg;
			// 1 sends the _1 code and any other value sends _0; nothing is sent when the service
			// messenger is null.
			if(flg==1) msg = Message.obtain(null, MaintainService.MSG_SET_FLGUPDIGN_1);
			else msg = Message.obtain(null, MaintainService.MSG_SET_FLGUPDIGN_0);
			if (mInstance.mService != null) mInstance.mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Exception checkUpdate()", e);
			}

	}

	/**
	 * Sends MSG_QUIT_APP, then feeds and switches off the Watchdog in that order; with no service
	 * messenger the NullPointerException is caught before the watchdog calls, so the watchdog is
	 * left running.
	 */
	static public void quitApp()
	{
		Log.d(TAG, "quitApp()");
		try {
			Message msg;
			msg = Message.obtain(null, MaintainService.MSG_QUIT_APP);
			mInstance.mService.send(msg);

			Watchdog.feed();
			Watchdog.off();

		} catch (Exception e) {
				Log.e(TAG, "Exception quitApp", e);
		}
	}

	public static void startWorker() {
		Log.d(TAG, "startWorker");
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("AliveWorker", ExistingPeriodicWorkPolicy.REPLACE, aliveWorker);
	}

	public static void stopWorker() {
		Log.d(TAG, "stopWorker");
		WorkManager.getInstance(context).cancelAllWorkByTag("AliveWorker");
	}

	public static void startWatchdog() {
		Log.d(TAG, "startWatchdog");
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		// The flag is committed before MSG_CHECK_WDT is sent. startWatchdog and stopWatchdog send the
		// same code and differ only in the stored flag.
		myPreferences.edit().putInt("active_watchdog",1).commit();

		// Without a service messenger the exception is logged and the stored flag of 1 stays, with
		// no message sent.
		try {
			Message msg;
			msg = Message.obtain(null, MaintainService.MSG_CHECK_WDT);
			mInstance.mService.send(msg);

		} catch (Exception e) {
				Log.e(TAG, "Exception stopWatchdog", e);
		}
	}

	public static void stopWatchdog() {
		Log.d(TAG, "stopWatchdog");
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		myPreferences.edit().putInt("active_watchdog",0).commit();

		try {
			Message msg;
			msg = Message.obtain(null, MaintainService.MSG_CHECK_WDT);
			mInstance.mService.send(msg);

		} catch (Exception e) {
				Log.e(TAG, "Exception stopWatchdog", e);
		}
	}

	/**
	 * Returns the stored flag, 0 when startWatchdog has never stored one.
	 */
	public static int getWatchdog() {
		Log.d(TAG, "getWatchdog");
		SharedPreferences myPreferences = mInstance.getSharedPreferences("StartActivity", Context.MODE_MULTI_PROCESS);
		return myPreferences.getInt("active_watchdog",0);
	}

	public static String getNameProduct()
	{
		Log.d(TAG, "getNameProduct()");
		// Build.MODEL as reported by the system image.
		return Build.MODEL;
	}

	public static String getBuildId()
	{
		Log.d(TAG, "getBuildId()");
		// Build.DISPLAY, the build display identifier.
		return Build.DISPLAY;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	/**
	 * Runs on the looper it was created on and only updates fields; the static getters read them
	 * later, so each reply becomes visible only after it has been handled.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes from the service: update available or not ends an update check, the FLGUPDIGN
			// codes set the ignore flag, and the MSG_SET_UPDATE_MODE codes report the update mode.
			// MSG_UPDATE_STATUS carries the status JSON used by getUpdateStatus.
			switch (msg.what) {
				case MaintainService.MSG_UPDATE_AVAILABLE:
					updateAvaliable.set(true);
					checkingUpdate.set(false);
					break;
				case MaintainService.MSG_NO_UPDATE_AVAILABLE:
					updateAvaliable.set(false);
					checkingUpdate.set(false);
					break;
				case MaintainService.MSG_FLGUPDIGN_1:
					updateFlagIgnore = 1;
					break;
				case MaintainService.MSG_FLGUPDIGN_0:
					updateFlagIgnore = 0;
					break;
				case MaintainService.MSG_SET_UPDATE_MODE_MANUAL:
					updateMode = MaintainService.UPDATE_MODE_MANUAL;
					break;
				case MaintainService.MSG_SET_UPDATE_MODE_CHECK:
					updateMode = MaintainService.UPDATE_MODE_CHECK;
					break;
				case MaintainService.MSG_SET_UPDATE_MODE_AUTO:
					updateMode = MaintainService.UPDATE_MODE_AUTO;
					break;
				case MaintainService.MSG_UPDATE_STATUS:
					// The status defaults to "{}" when the reply bundle lacks the key, and the
					// arrival time is stamped so getUpdateStatus measures age from when the reply
					// was handled.
					updateStatusSnapshot = msg.getData().getString("status", "{}");
                                        updateStatusReceivedAt = SystemClock.elapsedRealtime();
					break;
				default:
					// Unknown codes go to the base Handler.
					super.handleMessage(msg);
			}
		}
	}
}
