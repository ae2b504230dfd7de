/*
 * Drives the settings activity of the POS app. It swaps five setting fragments in one container
 * and receives reader events from the shared device layer while it is AppState.deviceListener.
 * Each event is routed by the name held in currentFragment: the device setup screen gets scan,
 * pairing and connection results, while other screens trigger automatic reconnection of the saved
 * readers in AppState.deviceSessions. On the POS download screen it runs a key exchange over the
 * saved readers one at a time: exchangeKeysSequentially resets a reader and asks for its info,
 * handleDeviceInfo starts an AuthTask, and onKeyExchange sends the server request and arms a ten
 * second timeout. onIPEKInject, the timeout or a matching error message then advances
 * keyExchangeIndex, and failures collect in logBuilder until the walk ends.
 */
package com.briberel.win4pos;

import font.TextSizer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pay.base.BasePosActivity;
import app.pay.base.DeviceCheckTask;
import app.pay.base.DongleKeyInsertTask;
import base.ForceUpdateTask;
import app.pay.base.DongleKeyFailureListener;
import app.pay.base.OrientationLayoutUpdater;
import app.pay.base.PermissionResultHandler;
import app.pay.base.TimerStarter;

import callback.PermissionHandler;

import common.LangUtils;

import app.db.DeviceDataDb;
import app.db.VerifyDatabase;

import app.payment.AuthTask;
import app.payment.SendClient;

import app.payment2.DeviceSession;
import app.payment2.FieldSplitter;
import app.payment2.TerminalInitRequest;
import app.payment2.CardTerminalRequest;

import app.ui.popup.AlertDialogView;

import screens.ScreenNames;

import security.IntegrityChecker;

import app.settings.DeviceSettingFragment;
import app.settings.DismissPopupTask;
import app.settings.PosDownloadFragment;
import app.settings.RemoveScanPopupTask;
import app.settings.RemovePinPopupTask;
import app.settings.ScanListTask;
import app.settings.ShowSavePopupTask;
import app.settings.ShowStatusToastTask;
import app.settings.UserSettingsFragment;
import app.settings.VerifySearchFragment;


import upload.LogUploader;

import com.google.firebase.messaging.FirebaseMessaging;
import com.briberel.win4pos.device.BT_DEVICE;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceEventItem;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;
import com.briberel.win4pos.fragments.SetMainFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import app.payment.core.AppLog;
import app.payment.core.AppPrefs;
import util.AppState;
import app.payment.core.StringUtils;

/* Setting process */
public class WIN4POS_SET extends BasePosActivity {

	// error messages
	public final String logTag = "WIN4POS_SET";
	/**
	 * Both messages are compared by exact equality in onUnKnowError. Outside the device screen a
	 * match cancels the key timeout, logs the text and moves to the next reader, so the reporting
	 * side must send exactly this text.
	 */
	public final String keyExchangeFailMessage  = "키교환 실패. POS인증을 다시 실행 해 주시기 바랍니다. 고객센터에 문의주세요.";
	public final String keyInjectFailMessage = "리더기 키 주입에 실패하였습니다. POS인증을 다시 실행 해 주시기 바랍니다.";

	/* Settings */
	public static final int defaultMode = 0;

	public int displayWidth;
	public int displayHeight;
	public int spareCount;
	public FrameLayout logoView;
	public android.widget.TextView titleView;
	/**
	 * Scales the busy message text: onCreate sets its size to 0.034 times this width, so a width
	 * of 1080 gives 36.72.
	 */
	public int screenWidth;

	public FrameLayout fragmentContainer;
	public int currentIndex = -1;
	/**
	 * Name of the shown fragment, compared as a string in most callbacks to pick the device,
	 * download, verify or user path. It stays empty when onCreate takes the USB attach path, and
	 * onConnect and onResume test for that emptiness; onDestroy sets it to null.
	 */
	public String currentFragment = "";

	public boolean isProcessing = false;

	/**
	 * Set just before a reader reset during key exchange. While true, device info reaching the
	 * download screen starts the server key request instead of only listing the connected readers.
	 */
	public boolean resetSent = false;
	/**
	 * Position in AppState.deviceSessions of the reader whose keys are being exchanged. Each
	 * success, skip or failure adds one, and the walk sets it back to 0 once it passes the end.
	 */
	public int keyExchangeIndex = 0;
	/**
	 * Seconds left on the countdown; resetCountdown restores 10 and stops its timer.
	 */
	public int countdownSeconds = 10;
	public boolean countdownRunning = false;

	/**
	 * Indexes of the recursive reconnect walks. bleScanIndex walks the scanned Bluetooth list,
	 * while usbScanIndex and serialScanIndex walk AppState.deviceSessions; each is set back to 0
	 * when its walk ends.
	 */
	public int bleScanIndex = 0;
	/**
	 * Bluetooth retry counters for the device screen, allowing five attempts after disconnects and
	 * five after pairing failures before the counter is cleared and a toast is shown. onConnect
	 * clears disconnectFailCount.
	 */
	public int disconnectFailCount = 0;
	public int pairingFailCount = 0;
	public int usbScanIndex = 0;
	public int serialScanIndex = 0;
	/**
	 * CAT id of the reader whose server key request succeeded, taken from its device info.
	 */
	public String savedCatId = "";

	/**
	 * Independent copy of the decoded key from a successful key exchange. The request's own
	 * payload array is passed to wipe right after the copy is made, so later readers of the key
	 * must use this field.
	 */
	public byte[] sessionKey = null;

	/**
	 * Failure lines of the current key exchange walk; an empty builder at the end means every
	 * reader succeeded. It is created in onCreate and again when a walk starts at index 0, and
	 * stays null on the USB attach path.
	 */
	public StringBuilder logBuilder;

	public AlertDialogView alertDialog;

	// size of the dialogs and the integrity alert shown over the settings screens
	public int spareIndex;
	public int dialogWidth;
	public int dialogHeight;
	public FrameLayout popupFrame;
	public FrameLayout frameProgress;
	public AlertDialogView settingsStore;

	public FragmentManager fragmentManager;
	/**
	 * Replaced on every showScreen call, and each transaction is committed once.
	 */
	public FragmentTransaction fragmentTransaction;

	/**
	 * Each fragment is created on first use in showScreen and reused afterwards, so its instance
	 * survives switching screens.
	 */
	public SetMainFragment mainFragment;
	public DeviceSettingFragment deviceFragment;
	public PosDownloadFragment posDownloadFragment;
	public VerifySearchFragment verifyFragment;
	public UserSettingsFragment userFragment;

	/**
	 * Candidates for the reconnect walks outside the device screen. Scan results are stored here
	 * and consumed by connectBleDevices, connectUsbDevices and connectSerialDevices.
	 */
	public ArrayList<BluetoothDevice> bluetoothDevices;
	public ArrayList<UsbDevice> usbDevices;
	public ArrayList<String> serialPorts;

	public DeviceCheckTask countdownTask;
	public Timer countdownTimer;
	/**
	 * Key exchange timeout, armed by startKeyTimeout and cleared by cancelTimers. A non-null
	 * timeoutTask also tells onIPEKInject that an injection is awaited.
	 */
	public Timer timeoutTimer;
	public TimerTask timeoutTask;
	/**
	 * Product, company and CAT ids of the walk in progress. exchangeKeysSequentially stores them
	 * so that recursive steps, the timeout and the device info path reuse them.
	 */
	public String productNum;
	public String companyNum;
	public String catId;

	/**
	 * Reader whose keys are being exchanged, taken from AppState.deviceSessions at
	 * keyExchangeIndex.
	 */
	public DeviceSession currentDevice;

	// permission result for push notification
	public final ActivityResultLauncher<String> notificationPermissionLauncher = this.registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new PermissionResultHandler(this, 0));

	// result of a single permission request
	public final ActivityResultLauncher<String> singlePermissionLauncher = this.registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new PermissionHandler(6, this));

	// result of a multiple permission request
	public final ActivityResultLauncher<String[]> multiPermissionLauncher = this.registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			new PermissionResultHandler(this, 1));

	// handles the update info response (app update and log upload requests)
	public final Handler updateResponseHandler;

	/**
	 * Builds the handler on the main looper, so update responses are handled on the UI thread
	 * whichever thread posts them.
	 */
	public WIN4POS_SET() {
		updateResponseHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public final void handleMessage(Message message) {
				super.handleMessage(message);
				// Only message code 200 carries a JSON response; any other code is ignored.
				if (message.what == 200) {
					// A missing key or malformed JSON throws JSONException, which is swallowed, so
					// every step after the failing read is skipped.
					try {
						JSONObject object = new JSONObject((String) message.obj);
						// A header result other than 0000 ends handling, with no update and no log
						// upload.
						if (!"0000".equals(object.getJSONObject("header").getString("resCd"))) {
							return;
						}
						JSONObject body = object.getJSONObject("body");
						String updateYn = body.getString("updateYn");
						String sendLogYn = body.getString("sendLogYn");
						WIN4POS_SET set = WIN4POS_SET.this;
						if (updateYn.equals("Y")) {
							set.updateUrl = body.getString("updateUrl");
							// A forced update (type F) runs ForceUpdateTask on the UI thread and
							// returns, which skips the log upload check. Any other type shows the
							// update notification and goes on to the log check.
							if (body.getString("updateType").equals("F")) {
								set.runOnUiThread(new ForceUpdateTask(set));
								return;
							}
							set.showUpdateDialog(set.self);
						}
						// An empty sendLogDate zips all logs for the terminal's business and POS
						// numbers, while a given date exports only that date's log. Either file is
						// uploaded with a null second argument.
						if (sendLogYn.equals("Y")) {
							String sendLogDate = body.getString("sendLogDate");
							new AppLog();
							if (StringUtils.isEmpty(sendLogDate)) {
								File file = AppLog.zipLogs(set.self, set.terminalConfig.bizNumber, set.terminalConfig.posNumber);
								new LogUploader();
								LogUploader.upload(file, null);
							} else {
								File file = AppLog.exportLog(set.self, set.terminalConfig.bizNumber,
										set.terminalConfig.posNumber, sendLogDate);
								new LogUploader();
								LogUploader.upload(file, null);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		};
	}

	/** messages of the settings screens (toast). */
	public final void showAlert(int duration, String message) {
		this.showToastMessage(duration, message);
	}

	public final void showNotice(int duration, String message) {
		this.showToastMessage(duration, message);
	}

	/** the busy message of the screen; ("", false) hides it once a screen is shown. */
	public final void updateTitle(String message, boolean visible) {
		this.showMessage(message, visible);
	}

	/** non-forced update: the update notification. */
	public final void showUpdateDialog(android.content.Context context) {
		this.showUpdateNotification(context);
	}

	/** releases the devices and stops being their listener. */
	public final void dropDeviceEventsAndDestroy() {
		// Clears the shared listener only while it is still this activity, so a listener installed
		// meanwhile by another screen is kept.
		if (AppState.deviceListener == this) {
			AppState.deviceListener = null;
		}
		this.destroyActivity();
	}

	/** takes the device events (the payment screen or the service may have had them) and reconnects the saved devices. */
	public final void takeDeviceEventsAndStartDrive() {
		// The listener is set before startDrive, so callbacks raised while reconnecting are
		// delivered to this activity.
		AppState.deviceListener = this;
		this.startDrive();
	}

	/** reconnects the saved devices (after a USB attach). */
	public final void refreshState() {
		this.takeDeviceEventsAndStartDrive();
	}

	/**
	 * Stops only the key exchange timeout, not the countdown. Both the timer and its task are
	 * cancelled and nulled, and onIPEKInject and the timeout task test for that null.
	 */
	public final void cancelTimers() {

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	/**
	 * switches the fragment shown in the container.
	 */
	public final void showScreen(int screen) {

		// The busy message is shown first and left for the new screen to hide. A screen number
		// outside 1 to 5 begins a transaction but commits nothing, so the message stays.
		this.showMessage("화면 이동 중 입니다.", true);
		// currentFragment is set before the commit, so callbacks that arrive while the transaction
		// is pending are already routed to the new screen.
		this.currentFragment = ScreenNames.nameOf(screen);
		this.fragmentTransaction = this.fragmentManager.beginTransaction();
		String tag = ScreenNames.nameOf(screen);
		// Each branch creates its fragment lazily, then replaces the container content with it,
		// using the screen name as tag.
		if (LangUtils.isSame(1, screen)) {
			if (this.mainFragment == null) {
				this.mainFragment = new SetMainFragment();
			}
			this.fragmentTransaction.replace(R.id.fragment_container, this.mainFragment, tag);
			this.fragmentTransaction.commit();
		} else if (LangUtils.isSame(2, screen)) {
			if (this.deviceFragment == null) {
				this.deviceFragment = new DeviceSettingFragment();
			}
			this.fragmentTransaction.replace(R.id.fragment_container, this.deviceFragment, tag);
			this.fragmentTransaction.commit();
		} else if (LangUtils.isSame(3, screen)) {
			if (this.posDownloadFragment == null) {
				this.posDownloadFragment = new PosDownloadFragment();
			}
			this.fragmentTransaction.replace(R.id.fragment_container, this.posDownloadFragment, tag);
			this.fragmentTransaction.commit();
		} else if (LangUtils.isSame(4, screen)) {
			if (this.verifyFragment == null) {
				this.verifyFragment = new VerifySearchFragment();
			}
			this.fragmentTransaction.replace(R.id.fragment_container, this.verifyFragment, tag);
			this.fragmentTransaction.commit();
		} else if (LangUtils.isSame(5, screen)) {
			if (this.userFragment == null) {
				this.userFragment = new UserSettingsFragment();
			}
			this.fragmentTransaction.replace(R.id.fragment_container, this.userFragment, tag);
			this.fragmentTransaction.commit();
		}
	}

	/**
	 * 키교환 타이머(10초) 타임아웃 시 현재 디바이스 건너뛰기.
	 */
	public final void startKeyTimeout() {

		// Any earlier timeout is cancelled first, so at most one key timeout is armed at a time.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		timeoutTimer = new Timer();
		timeoutTask = new TimerTask() {
			@Override
			public void run() {

				// Locks the activity just as the synchronized onIPEKInject does. If an injection
				// result already cancelled the timers, timeoutTask no longer equals this task and
				// the run ends without advancing, so a reader is never counted twice.
				synchronized (WIN4POS_SET.this) {
					if (timeoutTask != this) {
						return;
					}
					// On a real timeout the reader is logged as failed and the walk moves on.
					// exchangeKeysSequentially calls cancelTimers, which nulls timeoutTask, so a
					// late onIPEKInject returns early.
					logBuilder.append(String.format("키교환 실패 %s\n", currentDevice.modelName));
					keyExchangeIndex++;
					exchangeKeysSequentially(companyNum, productNum, catId);
				}
				this.cancel();
			}
		};
		// One-shot delay of 10000 ms with no repeat period.
		timeoutTimer.schedule(timeoutTask, 10000);
	}

	public final void resetCountdown() {

		// Puts the counter back to its start value of 10 and marks it idle before stopping the
		// timer.
		countdownSeconds = 10;
		countdownRunning = false;

		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}

	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Lays out the activity frames again first, then forwards the change only to the fragment
		// whose name is in currentFragment.
		this.runOnUiThread(new OrientationLayoutUpdater(this));
		if (currentFragment.equals("Fragment_Main")) {
			this.mainFragment.onConfigurationChanged(newConfig);
		} else if (currentFragment.equals("Fragment_Device")) {
			this.deviceFragment.onConfigurationChanged(newConfig);
		} else if (currentFragment.equals("Fragment_Posdownload")) {
			this.posDownloadFragment.onConfigurationChanged(newConfig);
		} else if (currentFragment.equals("Fragment_Verify")) {
			this.verifyFragment.onConfigurationChanged(newConfig);
		} else if (currentFragment.equals("Fragment_User")) {
			this.userFragment.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_win4_pos_set);
		// self and appContext are set first because both the USB attach path and the normal path
		// use them right away.
		this.self = this;
		this.appContext = getApplicationContext();
		AppState.currentActivity = this;
		// An intent for a USB attach shows only the progress message and hides the fragment
		// container. No fragment or logBuilder is set up, and currentFragment stays empty, which
		// onConnect and onResume read as the USB attach state.
		if (this.isUsbAttachedAction()) {

			/*
			 * when usb attach only
			 */
			AppState.usbAttached = true;
			this.frameProgress = findViewById(R.id.frame_progress);
			this.middleFrame = this.frameProgress;
			this.messageView = findViewById(R.id.txt_progress_message);
			this.rootLayout = findViewById(R.id.constraint_progress);
			findViewById(R.id.fragment_container).setVisibility(View.GONE);
			this.runOnUiThread(new OrientationLayoutUpdater(this));
			TextSizer.applyTextSize(this.screenWidth * 0.034f, this.messageView);
			this.rootLayout.setVisibility(View.VISIBLE);
			return;
		}

		// A normal launch leaves release mode and clears the USB attach flag before building the
		// screen.
		AppState.releaseMode = false;
		AppState.usbAttached = false;

		this.logBuilder = new StringBuilder();
		this.topFrame = findViewById(R.id.frame_main);
		this.fragmentContainer = findViewById(R.id.fragment_container);
		this.frameProgress = findViewById(R.id.frame_progress);
		this.middleFrame = this.frameProgress;
		this.bottomFrame = findViewById(R.id.frame_verify);
		this.popupFrame = this.bottomFrame;
		this.rootLayout = findViewById(R.id.constraint_progress);
		this.messageView = findViewById(R.id.txt_progress_message);
		TextSizer.applyTextSize(this.screenWidth * 0.034f, this.messageView);
		// Registers KeyboardVisibilityListener on global layout changes of the first child of the
		// content view, with SetKeyboardCallback as its target.
		SetKeyboardCallback keyboardCallback = new SetKeyboardCallback(this);
		final View isKeyboardShow = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		isKeyboardShow.getViewTreeObserver().addOnGlobalLayoutListener(
				new KeyboardVisibilityListener(isKeyboardShow, keyboardCallback));
		this.runOnUiThread(new OrientationLayoutUpdater(this));
		// The fragment manager must exist before showScreen(1) opens the first transaction.
		this.fragmentManager = this.getSupportFragmentManager();
		this.currentFragment = "Fragment_Main";
		this.showScreen(1);
		// present permission for push notification when running API 33
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// 0 is PackageManager.PERMISSION_GRANTED. On Android 13 and later a held notification
			// permission fetches the push token at once; otherwise the launcher asks and
			// PermissionResultHandler receives the answer. Older versions need no runtime grant.
			if (0 == ContextCompat.checkSelfPermission(this.self, "android.permission.POST_NOTIFICATIONS")) {
				// present push key
				this.fetchPushToken();
			} else {
				// request permission for push notification
				this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
			}
		} else {
			// present push key
			this.fetchPushToken();
		}
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		// While a permission prompt is pending, destruction changes nothing beyond the superclass:
		// timers, devices and listener are left as they are.
		if (AppState.permissionPending) {
			return;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}

		this.currentFragment = null;
		this.resetCountdown();

		// In keep-connections or release mode only the timers are stopped. The listener,
		// connectors and session list are left in place.
		if (AppState.keepConnections || AppState.releaseMode) {
			return;
		}

		this.dropDeviceEventsAndDestroy();

		AppState.currentActivity = null;

		// Each session's connector is destroyed. If the list changes during the loop, the
		// exception ends the loop and later connectors are not destroyed, but the list is still
		// cleared and set to null below.
		ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;
		if (deviceSessions != null && deviceSessions.size() > 0) {
			try {
				for (DeviceSession dev : AppState.deviceSessions) {
					if (dev.connector != null) {
						dev.connector.destroyConnecter();
					}
				}
			} catch (ConcurrentModificationException e) {
			}
		}
		if (AppState.deviceSessions != null) {
			AppState.deviceSessions.clear();
			AppState.deviceSessions = null;
		}
	}

	@Override
	public final void onDisconnected(final Object device) {

		super.onDisconnected(device);
		// On the device screen only Bluetooth drops are retried, through the fragment's connect.
		// Counts 0 to 4 give five retries, and the sixth drop resets the count and shows a failure
		// toast.
		if (this.currentFragment.equals("Fragment_Device")) {
			if (device instanceof BluetoothDevice) {
				if (5 > this.disconnectFailCount) {
					this.disconnectFailCount++;
					this.deviceFragment.connectBluetoothDevice((BluetoothDevice) device);
				} else {
					this.disconnectFailCount = 0;
					this.showToastMessage(WIN4POS_SET.defaultMode,
							"연결에 실패 하였습니다. 다시 진행 시켜 주시기 바랍니다.");
				}
			}
		} else {

			// Elsewhere every saved session with no connector or a disconnected one is listed in
			// the toast, one model name per line. With an empty session list the toast shows only
			// the message suffix.
			final StringBuilder dvsTmp = new StringBuilder();
			ArrayList<DeviceSession> devices = AppState.deviceSessions;
			if (devices != null) {
				if (devices.size() > 0) {
					for (DeviceSession dev : AppState.deviceSessions) {
						if (dev.connector == null) {
							dvsTmp.append(dev.modelName + "\n");
						} else if (!dev.connector.isConnected()) {
							dvsTmp.append(dev.modelName + "\n");
						}
					}
				}
				this.showToastMessage(WIN4POS_SET.defaultMode,
						String.format("%s연결이 끊겼습니다.", dvsTmp.toString()));
			}
		}
	}

	@Override
	public final synchronized void onIPEKInject() {

		// A null timeoutTask means no injection is awaited, either because none was started or
		// because the timeout already advanced the walk, so the report is ignored. The
		// synchronized method pairs with the timeout task's lock on the activity.
		if (this.timeoutTask == null) {
			return;
		}
		final String curr = this.currentDevice.modelName;
		// The timers are cancelled before the pause so the timeout cannot fire for this reader
		// while the completion message shows. The one-second sleep blocks the calling thread.
		this.cancelTimers();
		this.showMessage(String.format("%s 키교환이 완료 되었습니다.", this.currentDevice.modelName), true);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		this.keyExchangeIndex++;
		this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
	}

	@Override
	public final void onInputPINStatus(boolean result, DeviceInfoItem deInfoItem) {

		// A successful PIN only adds a toast. The popup cleanup and database update below run on
		// the device screen whatever the result.
		if (result) {
			this.showToastMessage(1,
					"PIN인증이 완료 되었습니다. " + deInfoItem.getModelName() + " 장치 사용이 가능 합니다.");
		}
		if (this.currentFragment.equals("Fragment_Device")) {
			DeviceSettingFragment fragment = this.deviceFragment;
			// The three popup removals are handed to the fragment's activity in this order, so the
			// view changes happen on the UI thread.
			fragment.getActivity().runOnUiThread(new DismissPopupTask(fragment));
			fragment.getActivity().runOnUiThread(new RemovePinPopupTask(fragment));
			fragment.getActivity().runOnUiThread(new RemoveScanPopupTask(fragment));

			// mark the current reader as PIN verified in the stored device list
			DeviceDataDb deviceDb = new DeviceDataDb(fragment.getContext());
			deviceDb.open();
			DeviceSession session = fragment.currentDevice;
			// Finds the row id. With a non-empty table, the rows whose eleven stored columns all
			// equal the session's values are queried and the last match's _id is used. An empty
			// table or no match leaves rowId at -1.
			Cursor countCursor = deviceDb.database.rawQuery("SELECT COUNT(*) FROM DEVICE_DATA_LIST", null);
			long rowId;
			if (countCursor != null && countCursor.getCount() > 0) {
				countCursor.moveToFirst();
				if (countCursor.getInt(0) != 0) {
					String[] selectionArgs = {session.vendorName, session.deviceLabel, session.deviceVersion,
							session.dongleSerial, session.hwType, session.chipSerialNum, session.modelName,
							session.baudRate, session.bluetoothName, session.ipAddress, session.portNumber};
					Cursor rowCursor = deviceDb.database.query(true, "DEVICE_DATA_LIST",
							new String[]{"_id", "DeviceType", "ConnectType", "Firmware_Version", "DeviceSerialNumber",
							"DeviceHWType", "ChipSerialNumber", "DeviceDeviceName", "DeviceBaudRate", "BluetoothName",
							"DeviceIPAddress", "DevicePortNumber", "DeviceEnable", "IsMultiPad", "COLUMN1", "COLUMN2",
							"COLUMN3", "COLUMN4", "COLUMN5"},
							"DeviceType=? AND ConnectType=? AND Firmware_Version=? AND DeviceSerialNumber=? AND DeviceHWType=? AND ChipSerialNumber=? AND DeviceDeviceName=? AND DeviceBaudRate=? AND BluetoothName=? AND DeviceIPAddress=? AND DevicePortNumber=?",
							selectionArgs, null, null, null, null);
					if (rowCursor != null) {
						rowCursor.moveToFirst();
					}
					if (rowCursor != null && rowCursor.getCount() > 0) {
						if (rowCursor.moveToLast() && rowCursor.getCount() > 0) {
							rowId = rowCursor.getLong(rowCursor.getColumnIndexOrThrow("_id"));
						} else {
							rowCursor.close();
							rowId = -1L;
						}
					} else {
						rowId = -1L;
					}
					if (rowCursor != null) {
						rowCursor.close();
					}
				} else {
					rowId = -1L;
				}
			} else {
				rowId = -1L;
			}
			if (countCursor != null) {
				countCursor.close();
			}
			DeviceSession verified = fragment.currentDevice;
			verified.activeFlag = true;
			ContentValues values = new ContentValues();
			values.put("DeviceType", verified.vendorName);
			values.put("ConnectType", verified.deviceLabel);
			values.put("Firmware_Version", verified.deviceVersion);
			values.put("DeviceSerialNumber", verified.dongleSerial);
			values.put("DeviceHWType", verified.hwType);
			values.put("ChipSerialNumber", verified.chipSerialNum);
			values.put("DeviceDeviceName", verified.modelName);
			values.put("DeviceBaudRate", verified.baudRate);
			values.put("BluetoothName", verified.bluetoothName);
			values.put("DeviceIPAddress", verified.ipAddress);
			// The port number is stored only when it parses to a number above 0. Empty or
			// non-numeric text stores an empty string, and 0 or a negative number puts nothing,
			// leaving the column unchanged; for example 9100 is stored and abc becomes empty.
			if (!StringUtils.isEmpty(verified.portNumber)) {
				try {
					if (Integer.parseInt(verified.portNumber) > 0) {
						values.put("DevicePortNumber", verified.portNumber);
					}
				} catch (Exception e) {
					values.put("DevicePortNumber", "");
				}
			} else {
				values.put("DevicePortNumber", "");
			}
			values.put("DeviceEnable", verified.enableFunc);
			// readyFlag is stored as the text true or false in IsMultiPad.
			if (verified.readyFlag) {
				values.put("IsMultiPad", "true");
			} else {
				values.put("IsMultiPad", "false");
			}
			// activeFlag was set to true just above, so COLUMN1 is written as SUCCESS here.
			// COLUMN2 to COLUMN5 are cleared.
			values.put("COLUMN1", verified.activeFlag ? "SUCCESS" : "FAIL");
			values.put("COLUMN2", "");
			values.put("COLUMN3", "");
			values.put("COLUMN4", "");
			values.put("COLUMN5", "");
			// Writes by _id. The database is opened and closed within this callback.
			deviceDb.database.update("DEVICE_DATA_LIST", values, "_id=" + rowId, null);
			deviceDb.close();
		}
	}

	@Override
	public final void onJoinComplete(String modelName) {

		// The joined model name is not used; the fragment is asked to request device info after
		// its delay.
		if (this.deviceFragment != null) {
			this.deviceFragment.requestDeviceInfoDelayed();
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public final void onPairingResult(final ArrayList<BluetoothDevice> pairedDeviceList) {

		Objects.toString(pairedDeviceList);
		// Only the first paired device is read, so the list must not be empty. A name containing
		// SR-E10B goes straight to the delayed device info request, and any other device goes
		// through the fragment's Bluetooth connect.
		if (this.currentFragment.equals("Fragment_Device")) {
			if (this.deviceFragment != null) {
				if (pairedDeviceList.get(0).getName().contains("SR-E10B")) {
					this.deviceFragment.requestDeviceInfoDelayed();
				} else {
					this.deviceFragment.connectBluetoothDevice(pairedDeviceList.get(0));
				}
			}
		} else {
			final ArrayList<DeviceSession> deList = AppState.deviceSessions;
			if (deList != null) {
				deList.size();
			}
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public final void onScanResult(final ArrayList<BluetoothDevice> devices) {

		devices.toString();
		// An empty scan result does nothing.
		if (devices.size() > 0) {

			if (this.currentFragment.equals("Fragment_Device")) {
				if (this.deviceFragment == null)
					return;
				// With the scan popup open, the list only feeds the popup. Otherwise a connected
				// current device is asked for its info, and a disconnected one with a Bluetooth
				// name auto-connects to the scanned device of that name after the shared scan is
				// stopped.
				if (this.deviceFragment.scanPopup != null) {
					this.deviceFragment.scanPopup.setScanInfoList(devices);
				} else {
					if (this.deviceFragment.currentDevice != null) {

						if (this.deviceFragment.currentDevice.connector != null) {
							if (this.deviceFragment.currentDevice.connector.isConnected()) {
								this.deviceFragment.currentDevice.connector.sendCommandGetDeviceInfo();
							} else {
								if (!StringUtils.isEmpty(this.deviceFragment.currentDevice.bluetoothName)) {
									for (BluetoothDevice dev : devices) {
										if (this.deviceFragment.currentDevice.bluetoothName.equals(dev.getName())) {
											if (AppState.bluetoothScanner != null) {
												AppState.bluetoothScanner.stopBleScan();
											}
											this.deviceFragment.currentDevice.connector
													.autoConnectDevice(
															this.deviceFragment.currentDevice, dev);
										}
									}
								}
							}
						}
					}
				}
			} else {
				for (BluetoothDevice device : devices) {
					device.getName();
				}
				// Outside the device screen, a fresh copy of the results starts the reconnect walk
				// from index 0.
				this.bluetoothDevices = new ArrayList<BluetoothDevice>();
				this.bluetoothDevices.addAll(devices);
				this.bleScanIndex = 0;
				this.connectBleDevices();
			}
		}
	}

	@Override
	public final void onSearchUSBResult(ArrayList<UsbDevice> devices) {
		if (devices != null) {
			devices.size();
			if (devices.size() > 0) {
				if (this.currentFragment.equals("Fragment_Device")) {
					DeviceSettingFragment fragment = this.deviceFragment;
					// When readers are saved, devices whose USB serial matches a saved session's
					// chip serial are dropped, so the list holds only new readers. For example,
					// with three attached devices of which one matches, two remain.
					if (AppState.deviceSessions.size() > 0) {
						ArrayList<UsbDevice> oldList = fragment.usbDevices;
						if (oldList != null) {
							oldList.clear();
							fragment.usbDevices = null;
						}
						fragment.usbDevices = new ArrayList<>();
						// keep only the devices that are not registered yet
						for (UsbDevice device : devices) {
							boolean registered = false;
							for (DeviceSession ds : AppState.deviceSessions) {
								if (ds.chipSerialNum.equals(((BasePosActivity) fragment.getActivity()).getUsbSerial(device))) {
									registered = true;
								}
							}
							if (!registered) {
								fragment.usbDevices.add(device);
							}
						}
						if (fragment.usbDevices.size() > 0) {
							// The first new device is connected only when the current device has
							// neither a chip serial nor a Bluetooth name yet. Otherwise the
							// candidate list is cleared and set to null.
							if (StringUtils.isEmpty(fragment.currentDevice.chipSerialNum)
									&& StringUtils.isEmpty(fragment.currentDevice.bluetoothName)) {
								fragment.currentDevice.connector.connectDevice(fragment.usbDevices.get(0));
							} else {
								ArrayList<UsbDevice> found = fragment.usbDevices;
								if (found != null) {
									found.clear();
									fragment.usbDevices = null;
								}
							}
						} else {
							((WIN4POS_SET) fragment.getActivity())
									.showToastMessage(WIN4POS_SET.defaultMode, "감지된 USB 장치가 없습니다.");
						}
					} else if (devices.size() > 0) {
						// With no saved readers, every found device is a candidate and the first
						// one is connected.
						ArrayList<UsbDevice> oldList = fragment.usbDevices;
						if (oldList != null) {
							oldList.clear();
							fragment.usbDevices = null;
						}
						fragment.usbDevices = new ArrayList<>();
						fragment.usbDevices.addAll(devices);
						fragment.currentDevice.connector.connectDevice(fragment.usbDevices.get(0));
					} else {
						((WIN4POS_SET) fragment.getActivity())
								.showToastMessage(WIN4POS_SET.defaultMode, "감지된 USB 장치가 없습니다.");
					}
				} else {
					// Outside the device screen the list feeds connectUsbDevices, but only when
					// saved sessions exist.
					final ArrayList<DeviceSession> deList = AppState.deviceSessions;
					if (deList != null) {
						if (deList.size() > 0) {
							this.usbDevices = devices;
							this.connectUsbDevices();
						}
					}
				}
			}
		}
	}

	@Override
	public final void onSerialPortResult(final ArrayList<String> serialList) {
		if (serialList != null) {
			serialList.size();
			if (serialList.size() > 0) {
				if (this.currentFragment.equals("Fragment_Device")) {
					DeviceSettingFragment fragment = this.deviceFragment;
					// An open card reader popup is removed before the port list popup is posted,
					// so only one of them is shown.
					if (fragment.cardReaderPopup != null) {
						fragment.deviceSetMainFrame.removeView(fragment.cardReaderPopup);
						fragment.cardReaderPopup = null;
					}
					if (fragment.cardReaderPopup == null) {
						fragment.getActivity().runOnUiThread(new ScanListTask(fragment, serialList));
					}
				} else {
					// Elsewhere the port list drives connectSerialDevices when saved sessions
					// exist.
					final ArrayList<DeviceSession> deList = AppState.deviceSessions;
					if (deList != null) {
						Objects.toString(deList);
						if (AppState.deviceSessions.size() > 0) {
							this.serialPorts = serialList;
							this.connectSerialDevices();
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean onDeviceInfo(DeviceInfoItem deviceInfoItem) {
		// onDeviceInfo, onDeviceEventMessage and onDeviceStatus all pass their item to
		// handleDeviceInfo; the first and the third return false.
		this.handleDeviceInfo(deviceInfoItem);
		return false;
	}

	@Override
	public final void onDeviceEventMessage(final DeviceEventItem eventItem,
										final DeviceInfoItem deviceInfoItem) {

		this.handleDeviceInfo(deviceInfoItem);
	}

	@Override
	public final boolean onDeviceStatus(final DeviceInfoItem ddeInfItem) {

		this.handleDeviceInfo(ddeInfItem);
		return false;
	}

	@Override
	public final void onVerify(final boolean a,
							final DeviceInfoItem dev, String errorMsg) {
		// The verify screen refreshes its records. The device screen switches to the verify screen
		// only while its verifyState is VERIFY.
		if (this.currentFragment.equals("Fragment_Verify")) {
			this.verifyFragment.searchRecords();
		} else if (this.currentFragment.equals("Fragment_Device")
				&& "VERIFY".equals(this.deviceFragment.verifyState)) {
			this.showScreen(4);
		}
		// A failed check shows a popup naming the model on the UI thread. A passing one is handled
		// like any device info report, routed by the screen set by any switch above.
		if (!a) {
			String modelName = dev.getModelName();
			this.runOnUiThread(new VerifyFailPopupRunnable(this, modelName));
		} else {
			this.handleDeviceInfo(dev);
		}
	}

	/**
	 * handles device info reported by a reader for the current screen.
	 */
	public final void handleDeviceInfo(DeviceInfoItem item) {

		// On the device screen the report is matched against saved sessions, USB by chip serial
		// and Bluetooth by name; sessions with any other label never match.
		if (this.currentFragment.equals("Fragment_Device")) {
			this.showMessage("", false);
			boolean registered = false;
			if (AppState.deviceSessions.size() > 0) {
				for (DeviceSession ds : AppState.deviceSessions) {
					if (ds.deviceLabel.equals("USB") ? ds.chipSerialNum.equals(item.getChipSerialNum())
							: ds.deviceLabel.equals("BLUETOOTH") && ds.bluetoothName.equals(item.getBluetoothName())) {
						registered = true;
					}
				}
			}
			// A known reader refreshes the list and confirms by toast. An unknown one opens the
			// save popup when its model name differs from the current device's, and otherwise only
			// confirms by toast.
			if (registered) {
				this.deviceFragment.refreshDeviceList();
				this.showToastMessage(WIN4POS_SET.defaultMode,
						String.format("연결되었습니다. 모델명 : %s", item.getModelName()));
			} else {
				DeviceSettingFragment fragment = this.deviceFragment;
				((WIN4POS_SET) fragment.getActivity()).showMessage("", false);
				if (!fragment.currentDevice.modelName.equals(item.getModelName())) {
					fragment.deviceInfo = item;
					fragment.getActivity().runOnUiThread(new ShowSavePopupTask(fragment));
				} else {
					((WIN4POS_SET) fragment.getActivity())
							.showToastMessage(WIN4POS_SET.defaultMode, "장치가 연결되었습니다.\n" + item.getModelName());
				}
			}
		} else if (this.currentFragment.equals("Fragment_Posdownload")) {
			// On the download screen the report belongs to the key exchange only after a reset was
			// sent. The walk's ids are copied onto it, and an AuthTask with
			// DongleKeyFailureListener attached requests the key from the server.
			if (this.resetSent) {
				this.showMessage(this.currentDevice.modelName + " 서버에 키를 요청 중 입니다.", true);
				item.setCompanyNum(this.companyNum);
				item.setProductNum(this.productNum);
				item.setCatId(this.catId);
				AuthTask authTask = new AuthTask(this.self, item);
				authTask.listener = new DongleKeyFailureListener(this);
				authTask.execute(new String[]{null, null, null});
			} else {
				this.showConnectedDevices();
			}
		} else {
			// Any other screen hides the busy message and lists the connected readers.
			this.showMessage("", false);
			this.showConnectedDevices();
		}
	}

	/**
	 * shows the list of connected readers.
	 */
	public final void showConnectedDevices() {

		// Lists only sessions whose connector reports connected, one model name per line after the
		// heading, and shows nothing when there are no sessions. AppState.deviceSessions must be
		// non-null here.
		if (AppState.deviceSessions.size() > 0) {
			StringBuilder builder = new StringBuilder("연결 되었습니다.\n");
			for (DeviceSession ds : AppState.deviceSessions) {
				if (ds.connector != null && ds.connector.isConnected()) {
					builder.append(ds.modelName + "\n");
				}
			}
			this.showToastMessage(WIN4POS_SET.defaultMode, builder.toString());
		}
	}

	public final void exchangeKeysSequentially(String companyNum, String productNum, String catId) {

		// The ids are stored on each call, so recursive steps, the timeout task and onKeyExchange
		// reuse the values of the walk in progress.
		this.companyNum = companyNum;
		this.productNum = productNum;
		this.catId = catId;
		this.cancelTimers();
		// A walk starting at index 0 gets a new failure log, and later steps append to it.
		if (this.keyExchangeIndex == 0)
			this.logBuilder = new StringBuilder();
		ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;

		// With no session list nothing happens, not even the download continuation below.
		if (deviceSessions == null) {
			return;
		}

		if (deviceSessions.size() > 0) {

			// For example, with sessions [CAT reader, pad with IC, pad without IC], indexes 0 and
			// 2 are skipped at once and only index 1 is reset and exchanged before index 3 ends
			// the walk.
			if (this.keyExchangeIndex < AppState.deviceSessions.size()) {
				this.currentDevice = AppState.deviceSessions.get(this.keyExchangeIndex);

				// CAT vendor readers are skipped, as are pad readers whose hardware type lacks IC.
				// Skipped readers add nothing to the log, so they do not count as failures.
				if (this.currentDevice.vendorName.contains("CAT")) {
					this.keyExchangeIndex++;
					this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
					return;
				}
				if (this.currentDevice.vendorName.equals(AppState.typePad)) {
					if (!this.currentDevice.hwType.contains("IC")) {
						this.keyExchangeIndex++;
						this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
						return;
					}
				}
				this.showMessage(this.currentDevice.modelName + " 리더기 키교환을 시작 합니다.", true);
				if (this.currentDevice.connector != null) {
					// A connected reader gets a reset, a 500 ms pause on the calling thread and an
					// info request; its report comes back through handleDeviceInfo, which sees
					// resetSent. A reader with no connector or a closed link is logged as not
					// connected and skipped.
					if (this.currentDevice.connector.isConnected()) {
						this.resetSent = true;
						this.currentDevice.connector.sendCommandResetDongle();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						this.currentDevice.connector.sendCommandGetDeviceInfo();
					} else {
						this
								.showMessage(String.format("%s 리더기가 연결되지 않아 다음 리더기 키교환을 시작 합니다.",
										this.currentDevice.modelName), true);
						this.keyExchangeIndex++;
						this.logBuilder.append(this.currentDevice.modelName + " 키교환 실패(사유:연결X)\n");
						this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
					}
				} else {
					this
							.showMessage(String.format("%s 리더기가 연결되지 않아 다음 리더기 키교환을 시작 합니다.",
									this.currentDevice.modelName), true);
					this.keyExchangeIndex++;
					this.logBuilder.append(this.currentDevice.modelName + " 키교환 실패(사유:연결X)\n");
					this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
				}
			} else {
				// Past the last reader, the index goes back to 0 and the busy message is hidden.
				// If every reader succeeded, the download screen goes on with sendSubBizRequests;
				// any failure instead shows all logged lines plus a closing sentence, and the
				// download does not continue from here.
				this.showMessage("", false);
				this.keyExchangeIndex = 0;
				if (this.logBuilder.length() == 0) {
					this.showToastMessage(WIN4POS_SET.defaultMode, "연결된 리더기의 키교환이 완료 되었습니다.");
					if (this.currentFragment.equals("Fragment_Posdownload")) {
						this.posDownloadFragment.sendSubBizRequests();
					}
				} else {
					this.logBuilder.append("해당 모델의 키교환에 실패 하였습니다.");
					this.showToastMessage(WIN4POS_SET.defaultMode, this.logBuilder.toString());
				}
			}
		} else {
			// With an empty session list there is nothing to exchange, and the download screen
			// goes on at once.
			if (this.currentFragment.equals("Fragment_Posdownload")) {
				this.posDownloadFragment.sendSubBizRequests();
			}
		}
	}

	/**
	 * handle key exchange step.
	 * the server response carries the result message and the encoded key at fixed offsets.
	 */
	@Override
	public final void onKeyExchange(byte[] responseData) {

		// The timeout is cancelled on entry; a new one is armed only if the server accepts the
		// request.
		this.cancelTimers();
		String curr = currentDevice.modelName;
		// The reader response holds a 2-character code at offset 15, a 4-digit length at 17 and
		// data from 21. MPOGO models always take 256 bytes from offset 21 and Base64 them without
		// line wraps; others use the length field, so 0032 copies bytes 21 to 52 as text.
		String cd = StringUtils.readField(responseData, 15, 2);
		String wkData = "";
		if (currentDevice.modelName.contains("MPOGO")) {
			byte[] temp = new byte[256];
			System.arraycopy(responseData, 21, temp, 0, 256);
			wkData = Base64.encodeToString(temp, Base64.NO_WRAP);
		} else {
			int wkL = Integer.parseInt(StringUtils.readField(responseData, 17, 4));
			byte[] temp = new byte[wkL];
			System.arraycopy(responseData, 21, temp, 0, wkL);
			wkData = new String(temp);
		}

		// handle a key exchange process.
		DeviceInfoItem item = this.currentDevice.connector.getDeviceInfoItem();
		item.setCatId(this.catId);
		item.setCompanyNum(this.companyNum);
		item.setProductNum(this.productNum);
		TerminalInitRequest req = new TerminalInitRequest(this.appContext, item, cd, wkData, responseData);
		SendClient client = SendClient.getInstance(this.appContext);
		CardTerminalRequest header = req.request;
		// Sends the header payload followed by the request message; with no header, an empty
		// string is sent.
		byte[] response = client.sendRequest(header == null ? "" : header.buildPayload() + req.message);
		byte[] key = req.key;
		// A null response counts as a network failure. The request buffers and the key are passed
		// to the wipe helpers, the reader is logged and the walk advances.
		if (response == null) {
			if (header != null) {
				header.reset();
			}
			StringUtils.wipe(req.payloadBytes);
			StringUtils.zeroize(key);
			StringUtils.wipe(req.encodedBytes);
			System.gc();
			this.logBuilder.append(String.format("%s 키교환 실패(사유:네트워크 연결 에러)\n", this.currentDevice.modelName));
			this.keyExchangeIndex++;
			this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
		} else {
			try {
				new String(response, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
			}
			// The reference number sits at offset 1062 and the approval code at 1078, 16 bytes
			// each. Only on result 0000 does a 4-digit length at 1096 give the size of the Base64
			// text at 1100 that becomes payloadBytes; for example, 0024 reads 24 characters, which
			// decode to at most 18 bytes.
			header.parseResponse(response);
			req.referenceNo = StringUtils.readCString(response, 1062, 16);
			req.approvalCode = StringUtils.readCString(response, 1078, 16);
			if (header.resultCode.equals("0000")) {
				StringUtils.readString(response, 1094, 2);
				req.payloadBytes = Base64.decode(StringUtils.readCString(response, 1100,
						Integer.valueOf(StringUtils.readString(response, 1096, 4)).intValue()), Base64.DEFAULT);
			}
			req.encodedBytes = response;
			if ("0000".equals(header.resultCode)) { // success

				this.savedCatId = item.getCatId();

				// The key is copied out before the cleanup below passes req.payloadBytes to wipe.
				// The timeout is armed before the insert thread starts because onIPEKInject
				// ignores any report while timeoutTask is null.
				byte[] bb = req.payloadBytes;
				this.sessionKey = new byte[bb.length];
				System.arraycopy(bb, 0, this.sessionKey, 0, bb.length);
				this.startKeyTimeout();
				new Thread(new DongleKeyInsertTask(this)).start();

			} else {

				// On a result other than 0000, the reference and approval fields are joined as the
				// logged reason and the walk moves on. The cleanup below still runs after that
				// recursive call returns.
				String msg = req.referenceNo + req.approvalCode;
				this.logBuilder.append(String.format("%s 키교환 실패(사유:%s)\n",
						this.currentDevice.modelName, msg));
				this.keyExchangeIndex++;
				this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
			}
			// Cleanup on the reply path resets the header, passes the request buffers and key to
			// wipe or zeroize, and then zeroizes the response itself.
			if (header != null) {
				header.reset();
			}
			StringUtils.wipe(req.payloadBytes);
			StringUtils.zeroize(key);
			StringUtils.wipe(req.encodedBytes);
			System.gc();
			StringUtils.zeroize(response);
		}
	}

	/**
	 * These sign and PIN callbacks have empty bodies, so sign pad and PIN pad events are dropped
	 * while this activity is the listener.
	 */
	@Override
	public final void onSigned(final String encodedImage) {

	}

	@Override
	public final void onSignPadInit(String resultCode) {

	}

	@Override
	public final void onSignPadCancel() {
	}

	@Override
	public final void onPin(byte[] pin) {
	}

	@Override
	public final void onPinInit(String resultCode) {

	}

	@Override
	public final void onPlugin(Object device) {

		super.onPlugin(device);
	}

	@Override
	public final void onTimeOut(int errorCode) {
		super.onTimeOut(errorCode);
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// In release mode, regaining focus makes this the current activity again and shows a
		// release toast.
		if (AppState.releaseMode && hasFocus) {
			AppState.currentActivity = this;
			this.showToastMessage(defaultMode, "release");
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public final void onPairingFail(BluetoothDevice device) {

		// Pairing failures use the same five-retry budget as disconnects, counted separately.
		// Outside the device screen they are ignored.
		if (this.currentFragment.equals("Fragment_Device")) {
			if (5 > this.pairingFailCount) {
				this.pairingFailCount++;
				this.deviceFragment.connectBluetoothDevice(device);
			} else {
				this.pairingFailCount = 0;
				this.showToastMessage(WIN4POS_SET.defaultMode,
						String.format("%s 페어링에 실패 하였습니다.", device.getName()));
			}
		}
	}

	@Override
	public final void onUnKnowError(String errCd) {
		super.onUnKnowError(errCd);
		this.showMessage("", false);
		// The missing-USB-reader message gets the accumulated errorLog appended and is shown with
		// duration 1.
		if ("연결된 USB 리더기가 없습니다.".equals(errCd)) {
			this.showToastMessage(1, LangUtils.newBuilder(errCd)
					.append(this.errorLog.toString()).toString());
		} else if (this.currentFragment.equals("Fragment_Device")) {
			// On the device screen, a message containing the phrase checked here is shown as it
			// is; any other text is replaced by a generic connection error.
			if (errCd.contains("지원하지 않는")) {
				this.deviceFragment.getActivity()
						.runOnUiThread(new ShowStatusToastTask(this.deviceFragment, errCd));
			} else {
				this.deviceFragment.getActivity().runOnUiThread(
						new ShowStatusToastTask(this.deviceFragment, "연결 중 오류가 발생 되었습니다."));
			}
		} else {
			// Elsewhere the two key exchange failure messages advance the walk exactly as a
			// timeout does, adding the message to the log; anything else is only shown.
			if (errCd.equals(this.keyExchangeFailMessage)) {
				this.cancelTimers();
				this.logBuilder.append(errCd);
				this.keyExchangeIndex++;
				this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
			} else if (errCd.equals(this.keyInjectFailMessage)) {
				this.cancelTimers();
				this.logBuilder.append(errCd);
				this.keyExchangeIndex++;
				this.exchangeKeysSequentially(this.companyNum, this.productNum, this.catId);
			} else {
				this.showToastMessage(WIN4POS_SET.defaultMode, errCd);
			}
		}
	}

	@Override
	public final void retryDongleInfo(String deviceType, String modelName) {

		// AppState.dongleRetryCount is shared across screens. Five retries are made: on the device
		// screen each is a reset, a one-second pause and an info request, and elsewhere the
		// superclass retry. The sixth call resets the count and reports through onUnKnowError,
		// whose text matches neither key exchange message.
		if (5 > AppState.dongleRetryCount) {
			Log.d("retryDongleInfo===",String.valueOf(AppState.dongleRetryCount));
			AppState.dongleRetryCount++;
			if (this.currentFragment.equals("Fragment_Device")) {
				if (this.deviceFragment.currentDevice != null) {
					this.deviceFragment.currentDevice.connector.sendCommandResetDongle();
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					this.deviceFragment.currentDevice.connector.sendCommandGetDeviceInfo();
				}
			} else {
				super.retryDongleInfo(deviceType, modelName);
			}
		} else {
			AppState.dongleRetryCount = 0;
			Log.d("retryDongleInfo===","onUnKnowError");
			this.onUnKnowError("기기로 부터 정보 불러오기를 실패 하였습니다. 기기 전원을 껏다 다시 키거나, 다시 연결 하여 주시기 바랍니다.");
		}

	}

	@Override
	public final void onTerminalError(int resultCode, String msgBody) {
		// On the download screen, both an error and a finished download go on with
		// sendSubBizRequests; other screens ignore them.
		if (this.currentFragment.equals("Fragment_Posdownload")) {
			this.posDownloadFragment.sendSubBizRequests();
		}
	}

	@Override
	public final void onTerminalDownload(FieldSplitter split) {
		if (this.currentFragment.equals("Fragment_Posdownload")) {
			this.posDownloadFragment.sendSubBizRequests();
		}
	}

	@Override
	public final void updateCountDown(final int msg) {

	}

	@Override
	public final void onPause() {
		super.onPause();
		if (AppState.deviceSessions == null)
			return;
	}

	@Override
	public final void onNotSupportDevice(Object device) {

		// The busy message is hidden on any screen. On the device screen the unsupported device is
		// dropped from the candidates, and the next one, if any, is connected.
		this.showMessage("", false);
		if (this.currentFragment.equals("Fragment_Device")) {
			this.deviceFragment.usbDevices.remove(device);
			if (this.deviceFragment.usbDevices.size() > 0) {
				this.deviceFragment.currentDevice.connector.connectDevice(
						this.deviceFragment.usbDevices.get(0));
			} else {
				((WIN4POS_SET) this.deviceFragment.getActivity())
						.showToastMessage(WIN4POS_SET.defaultMode, "감지된 USB 장치가 없습니다.");
			}
		}
	}

	@Override
	public final void onRequestPermissionsResult(int permissionToRequest,
										   String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(permissionToRequest, permissions, grantResults);
		// Request code 80001 starts a Bluetooth scan only when the results are non-empty and all
		// granted (0): {0, 0} counts to 2 and scans, while {0, -1} stops at 1 and does not. Code
		// 80002 starts the USB scan without reading the results. Both act only on the device
		// screen.
		if (80001 == permissionToRequest) {
			if (this.currentFragment.equals("Fragment_Device")) {
				DeviceSettingFragment fragment = this.deviceFragment;
				int length = grantResults.length;
				int index = 0;
				while (index < length && grantResults[index] == 0) {
					index++;
				}
				if (length > 0 && index == length) {
					fragment.startBluetoothScan();
				}
			}
		} else if (80002 == permissionToRequest) {
			if (this.currentFragment.equals("Fragment_Device")) {
				this.deviceFragment.startUsbScan();
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// While a permission prompt is pending, resuming does nothing unless release mode is on.
		if (AppState.permissionPending && !AppState.releaseMode) {
			return;
		}
		String action = this.getIntent().getAction();

		// After a USB attach, the drive and USB scan flags are cleared and TimerStarter runs on
		// the main looper after 5000 ms; the integrity check and update request are skipped. The
		// longer message is used when no screen was built.
		if (AppState.usbAttached) {
			this.driveStarted = false;
			this.usbScanStarted = false;
			if (AppState.usbAttached && StringUtils.isEmpty(this.currentFragment)) {
				this.showMessage("장치가 감지 되었습니다.\n설정된 장치를 연결 중 입니다.", true);
			} else {
				this.showMessage("장치가 감지 되었습니다.", true);
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new TimerStarter(this), 5000);
			return;
		}
		boolean failed = false;
		try {
			// Runs an integrity check keyed on the base activity's simple name. A true result or
			// any exception shows a toast and finishes the activity before device events are
			// taken.
			IntegrityChecker checker = new IntegrityChecker(BasePosActivity.class.getSimpleName());
			failed = checker.check(this.self);
		} catch (Exception e) {
			failed = true;
		}
		if (failed) {
			this.showToastMessage(1, "FinPayVcat 앱의 무결성 오류로 진행이 불가 합니다.");
			this.finish();
			return;
		}
		Intent intent = this.getIntent();
		AppLog.log(this.self, "WIN4POS_PAY [getupdateinfo()]");
		try {
			// The update request is sent only when a terminal config loads. Any exception here is
			// swallowed, so device events are still taken over below.
			if (this.loadTerminalConfig(this.getApplicationContext()) != null) {
				Handler updateHandler = this.updateResponseHandler;
				this.requestUpdateInfo(intent, updateHandler);
			}
		} catch (Exception e) {

		}
		this.takeDeviceEventsAndStartDrive();
	}

	@Override
	public final void onNewIntent(final Intent iintent) {
		super.onNewIntent(iintent);
		// The new intent replaces the old one so that onResume reads it, and the USB attach flag
		// follows its action.
		this.setIntent(iintent);
		AppState.usbAttached = this.isUsbAttachedAction();
	}

	/**
	 * setOnConnectedListener.
	 *
	 * @param device device instance
	 */
	@SuppressLint("MissingPermission")
	@Override
	public final void onConnect(Object device) {

		// A successful connect restores the full retry budget for disconnects.
		this.disconnectFailCount = 0;
		// When the activity was started by a USB attach with no screen built, the connect is only
		// confirmed by toast.
		if (AppState.usbAttached && StringUtils.isEmpty(this.currentFragment)) {
			this.showToastMessage(WIN4POS_SET.defaultMode, "장치가 연결 되었습니다.");
		} else {
			this.showMessage("", false);
			if (!this.currentFragment.equals("Fragment_Device")) {
				// A device counts as a saved reader when a session matches it. USB devices match
				// by chip serial with the USB vendor type or a ready flag, Bluetooth devices by
				// name with the USB vendor type, and serial ports by port name with the USB vendor
				// type or a ready pad.
				boolean isExist = false;
				for (DeviceSession dvs : AppState.deviceSessions) {
					if (device instanceof UsbDevice) {
						if ("USB".equals(dvs.deviceLabel)) {
							if (dvs.chipSerialNum.equals(this.getUsbSerial((UsbDevice) device))) {
								if ((dvs.vendorName.equals(AppState.typeUsb)) || (dvs.readyFlag)) {
									isExist = true;
									break;
								}
							}
						}
					} else if (device instanceof BluetoothDevice) {
						if ("BLUETOOTH".equals(dvs.deviceLabel)) {
							if (dvs.bluetoothName.equals(((BluetoothDevice) device).getName())) {
								if ((dvs.vendorName.equals(AppState.typeUsb))) {
									isExist = true;
									break;
								}
							}
						}
					} else if (device instanceof String) {
						if (dvs.portName.equals((String) device)) {
							if ((dvs.vendorName.equals(AppState.typeUsb)) || (dvs.vendorName.equals(AppState.typePad) && dvs.readyFlag)) {
								isExist = true;
								break;
							}
						}
					}
				}
				// Saved readers go to connectMatchingDevice under USB, BLUETOOTH or SERIAL.
				// Unmatched USB devices and ports are tried as CAT_USB or CAT_SERIAL, and an
				// unmatched Bluetooth device is left alone.
				if (isExist) {
					if (device instanceof UsbDevice) {
						this.connectMatchingDevice("USB", this.getUsbSerial((UsbDevice) device));
					} else if (device instanceof BluetoothDevice) {
						this.connectMatchingDevice("BLUETOOTH", ((BluetoothDevice) device).getName());
					} else {
						this.connectMatchingDevice("SERIAL", (String) device);
					}
				} else {
					if (device instanceof UsbDevice) {
						this.connectMatchingDevice("CAT_USB", this.getUsbSerial((UsbDevice) device));
					} else if (device instanceof String) {
						this.connectMatchingDevice("CAT_SERIAL", (String) device);
					}
				}
			} else {
				// On the device screen, a connected current reader gets a delayed info request.
				// Otherwise the device must be a BluetoothDevice, since it is cast and connected
				// through the fragment.
				DeviceSettingFragment deviceFragment = this.deviceFragment;
				boolean connected = false;
				DeviceSession session = deviceFragment.currentDevice;
				if (session != null) {
					DeviceConnector connector = session.connector;
					if (connector != null && connector.isConnected) {
						connected = true;
					}
				}
				if (connected) {
					deviceFragment.requestDeviceInfoDelayed();
				} else {
					deviceFragment.connectBluetoothDevice((BluetoothDevice) device);
				}
			}
		}
	}

	@Override
	public final void onUnpluged(Object device) {

		super.onUnpluged(device);
		// While a permission prompt is pending, unplug events do nothing after the superclass
		// handling.
		if (AppState.permissionPending) {
			return;
		}

		this.showMessage("", false);
		if ("Fragment_Device".equals(this.currentFragment)) {
			this.deviceFragment.refreshDeviceList();
		} else {
			// Outside the device screen the device must be a UsbDevice. With USB permission, each
			// saved USB session whose chip serial matches and whose connector is missing or
			// disconnected gets a disconnect toast; without permission, a permission toast is
			// shown.
			UsbDevice usbDevice = (UsbDevice) device;
			if (this.hasUsbPermission(usbDevice)) {

				ArrayList<DeviceSession> dSessions = AppState.deviceSessions;
				if (dSessions != null) {
					for (DeviceSession ds : dSessions) {
						if ("USB".equals(ds.deviceLabel)) {
							if (ds.connector != null) {
								if (!ds.connector.isConnected()) {
									if (ds.chipSerialNum.equals(this.getUsbSerial(usbDevice))) {
										this.showToastMessage(1, String.format("%s 연결이 끊겼습니다.", ds.modelName));
									}
								}
							} else {
								if (ds.chipSerialNum.equals(this.getUsbSerial(usbDevice))) {
									this.showToastMessage(1, String.format("%s 연결이 끊겼습니다.", ds.modelName));
								}
							}
						}
					}
				}
			} else {
				this.showToastMessage(WIN4POS_SET.defaultMode, "USB 권한 허용이 필요 합니다.");
			}
		}
	}

	@Override
	public final void onPermissionResult(boolean granted, Object device) {
		super.onPermissionResult(granted, device);
		// Only a grant acts. It clears the pending flag, so onResume and onDestroy run their full
		// paths again.
		if (granted) {
			if (AppState.permissionPending) {
				AppState.permissionPending = false;
			}
			// On the device screen, the current device gets a connector chosen by vendor type if
			// it has none (USB reader, pad, or CAT as a CAT_USB device), and that connector's scan
			// starts. The instanceof checks skip the scan when an existing connector is of another
			// kind.
			if (this.currentFragment.equals("Fragment_Device")) {
				DeviceSettingFragment currentFragment = this.deviceFragment;
				if (!(currentFragment.currentDevice == null)) {
					if (!(currentFragment.currentDevice.vendorName == null)) {
						if (currentFragment.currentDevice.vendorName.equals(AppState.typeUsb)) {
							if (currentFragment.currentDevice.connector == null) {
								currentFragment.currentDevice.setConnector(
										new USB_DEVICE(currentFragment.appContext, currentFragment.activity));
							}
							if (currentFragment.currentDevice.connector instanceof USB_DEVICE) {
								((USB_DEVICE) currentFragment.currentDevice.connector)
										.startScan();
							}
						} else if (currentFragment.currentDevice.vendorName.equals(AppState.typePad)) {
							if (currentFragment.currentDevice.connector == null) {
								currentFragment.currentDevice.setConnector(
										new USB_PAD(currentFragment.appContext));
							}
							if (currentFragment.currentDevice.connector instanceof USB_PAD) {
								((USB_PAD) currentFragment.currentDevice.connector)
										.startScan(currentFragment.currentDevice.readyFlag);
							}
						} else if (currentFragment.currentDevice.vendorName.equals("CAT")) {
							if (currentFragment.currentDevice.connector == null) {
								USB_DEVICE usbDevice = new CAT_DEVICE(currentFragment.appContext, currentFragment.activity);
								usbDevice.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
								currentFragment.currentDevice.setConnector(usbDevice);
							}
							if (currentFragment.currentDevice.connector instanceof CAT_DEVICE) {
								((CAT_DEVICE) currentFragment.currentDevice.connector).startScan();
							}
						}
					}
				}
			} else {
				// Elsewhere the granted device becomes the only USB candidate and the reconnect
				// walk runs, provided saved sessions exist.
				final ArrayList<DeviceSession> deList = AppState.deviceSessions;
				if (deList != null) {
					if (deList.size() > 0) {
						if (this.usbDevices == null) {
							this.usbDevices = new ArrayList<>();
						} else {
							this.usbDevices.clear();
						}
						this.usbDevices.add((UsbDevice) device);
						this.connectUsbDevices();
					}
				}
			}
		}
	}

	/**
	 * connect bluetooth & usb device.
	 */
	@SuppressLint("MissingPermission")
	public final void connectMatchingDevice(final String deviceType, final String serialNum) {

		// Only sessions whose label equals deviceType are considered, and every matching session
		// is handled, not just the first.
		if (AppState.deviceSessions == null) {
			return;
		}
		for (DeviceSession dvs : AppState.deviceSessions) {
			if (dvs.deviceLabel.equals(deviceType)) {
				if ("USB".equals(deviceType) || "CAT_USB".equals(deviceType)) {
					if (dvs.chipSerialNum.equals(serialNum)) {
						// A pad that is not ready ends the whole search. Other USB and CAT_USB
						// readers go to runVerifyCheck after the verify lookup for today.
						if (dvs.vendorName.equals(AppState.typePad) && !dvs.readyFlag) {
							return;
						}
						Calendar cal = Calendar.getInstance();
						// Today's date as yyyy-MM-dd, together with the serial, is the key for
						// looking up a verify record.
						String todayTime = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(cal.getTimeInMillis()));
						VerifyDatabase vDB = new VerifyDatabase(this.appContext);
						vDB.open();
						Cursor vCursor = vDB.queryVerify(todayTime, serialNum);
						if (vCursor != null) {
							vCursor.getCount();
							vCursor.close();
						}
						vDB.close();
						this.runVerifyCheck(deviceType, serialNum);
					}
				} else if ("SERIAL".equals(deviceType) || "CAT_SERIAL".equals(deviceType)) {
					if (dvs.portName.equals(serialNum)) {
						Calendar cal = Calendar.getInstance();
						String todayTime = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(cal.getTimeInMillis()));
						VerifyDatabase vDB = new VerifyDatabase(this.appContext);
						vDB.open();
						Cursor vCursor = vDB.queryVerify(todayTime, serialNum);
						boolean verifiedToday = vCursor != null && vCursor.getCount() > 0;
						if (vCursor != null) {
							vCursor.close();
						}
						vDB.close();
						// Serial readers already verified today only get a status check; all
						// others run the integrity check.
						if (verifiedToday) {
							this.checkDeviceStatus(deviceType, serialNum);
						} else {
							this.runVerifyCheck(deviceType, serialNum);
						}
					}
				} else if ("BLUETOOTH".equals(deviceType)) {
					if (dvs.bluetoothName.equals(serialNum)) {
						// An SR-E10B reader that never completed PIN verification has its
						// connector destroyed, and a toast asks to remove and register it again.
						// The search then goes on with the next session.
						if (dvs.bluetoothName.contains("SR-E10B")) {
							if (!dvs.activeFlag) {
								dvs.connector.destroyConnecter();
								this.showToastMessage(1, "PIN인증이 완료되지 않은 리더기 입니다. " +
										"기존 리더기 삭제 후 다시 설정 해 주시기 바랍니다.");
								continue;
							}
						}
						Calendar cal = Calendar.getInstance();
						String todayTime = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(cal.getTimeInMillis()));
						VerifyDatabase vDB = new VerifyDatabase(this.appContext);
						vDB.open();
						Cursor vCursor = vDB.queryVerify(todayTime, serialNum);
						// For Bluetooth the same choice is made, but on a new thread after one
						// second: a record for today leads to checkDeviceStatus, and none or a
						// null cursor leads to runVerifyCheck. The cursor and database are closed
						// here without waiting for the thread.
						if (vCursor != null) {
							if (vCursor.getCount() > 0) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(1000);
										} catch (Exception e) {

										}
										checkDeviceStatus(deviceType, serialNum);
									}
								}).start();
							} else {
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(1000);
										} catch (Exception e) {

										}
										runVerifyCheck(deviceType, serialNum);
									}
								}).start();
							}
						} else {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {

									}
									runVerifyCheck(deviceType, serialNum);
								}
							}).start();
						}
						if (vCursor != null) {
							vCursor.close();
						}
						vDB.close();
					}
				}
			}
		}
	}

	/**
	 * request push key and store it.
	 */
	public final void fetchPushToken() {
		// A token is fetched from Firebase Cloud Messaging only when no push key is stored. On
		// success a non-empty token is saved under Push_key, and a failure is only logged.
		if (StringUtils.isEmpty(AppPrefs.getInstance(this.appContext).getPushKey())) {
			FirebaseMessaging messaging = FirebaseMessaging.getInstance();
			Task<String> tokenTask = messaging.getToken();
			tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public final void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						Log.w(logTag, "Fetching FCM registration token failed", task.getException());
						return;
					}
					final String token = task.getResult();
					if (!StringUtils.isEmpty(token)) {
						AppPrefs.getInstance(appContext).putString("Push_key", token);
					}
				}
			});
		} else {
			AppPrefs.getInstance(this.appContext).getPushKey();
		}
	}

	/**
	 * request permissions.
	 *
	 * @param requestPermission it is a permission value.
	 */
	public final void requestPermissions(String[] requestPermission) {

		// Two or more permissions use the multiple launcher and exactly one uses the single
		// launcher. The array must not be empty, because index 0 is read.
		if (1 < requestPermission.length) {
			this.multiPermissionLauncher.launch(requestPermission);
		} else {
			this.singlePermissionLauncher.launch(requestPermission[0]);
		}
	}

	/**
	 * check device status.
	 */
	public final void checkDeviceStatus(final String deviceType, final String serialNum) {

		// AppState.deviceSessions must be non-null on entry, since size() is called on it first.
		AppState.deviceSessions.size();
		ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;
		if (deviceSessions != null) {
			for (DeviceSession dvs : AppState.deviceSessions) {
				// Sessions are matched by label, then by chip serial, Bluetooth name or port name.
				// Each matching session with a connected link gets a toast and a status command;
				// runVerifyCheck below uses the same matching but sends the verify command.
				if (dvs.deviceLabel.equals(deviceType)) {
					boolean isExist = false;
					if ("USB".equals(deviceType) || "CAT_USB".equals(deviceType)) {
						if (dvs.chipSerialNum.equals(serialNum)) {
							isExist = true;
						}
					} else if ("BLUETOOTH".equals(deviceType)) {
						if (dvs.bluetoothName.equals(serialNum)) {
							isExist = true;
						}
					} else {
						if ("SERIAL".equals(deviceType) || "CAT_SERIAL".equals(deviceType)) {
							if (dvs.portName.equals(serialNum)) {
								isExist = true;
							}
						}
					}
					if (isExist) {
						if (null != dvs.connector) {
							if (dvs.connector.isConnected()) {
								this.showToastMessage(0, "리더기 상태를 체크 중 입니다.");
								dvs.connector.sendCommandGetDeviceStatus();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * run the integrity check on the matching reader.
	 */
	public final void runVerifyCheck(final String deviceType, final String serialNum) {

		ArrayList<DeviceSession> deviceSessions = AppState.deviceSessions;
		if (deviceSessions != null) {
			for (DeviceSession dvs : AppState.deviceSessions) {
				if (dvs.deviceLabel.equals(deviceType)) {
					boolean isExist = false;
					if ("USB".equals(deviceType) || "CAT_USB".equals(deviceType)) {
						if (dvs.chipSerialNum.equals(serialNum)) {
							isExist = true;
						}
					} else if ("BLUETOOTH".equals(deviceType)) {
						if (dvs.bluetoothName.equals(serialNum)) {
							isExist = true;
						}
					} else {
						if ("SERIAL".equals(deviceType) || "CAT_SERIAL".equals(deviceType)) {
							if (dvs.portName.equals(serialNum)) {
								isExist = true;
							}
						}
					}
					// A matched session without a connector, or with a closed link, is skipped
					// silently.
					if (isExist) {
						if (null != dvs.connector) {
							if (dvs.connector.isConnected()) {
								this.showToastMessage(0, "무결성 검사를 실행 합니다.");
								dvs.connector.sendCommandCheckVerify();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * connect bluetooth devices one by one.
	 */
	@SuppressLint("MissingPermission")
	public final void connectBleDevices() {
		Log.d("connected===","connectDevicesByBle");
		// Walks the scanned Bluetooth list one device per recursive call. Every saved session with
		// the same Bluetooth name gets a Bluetooth connector if needed, and when not connected the
		// shared scan is stopped and auto connect starts. Past the end, the index goes back to 0.
		if (this.bluetoothDevices == null) {
			return;
		}
		if (this.bluetoothDevices.size() <= this.bleScanIndex) {
			this.bleScanIndex = 0;
			return;
		}
		if (AppState.deviceSessions.size() > 0) {
			BluetoothDevice dev = this.bluetoothDevices.get(this.bleScanIndex);
			String serialNumber = dev.getName();
			for (DeviceSession ds : AppState.deviceSessions) {
				if (ds.bluetoothName.equals(dev.getName())) {
					if (ds.connector == null) {
						ds.setConnector(new BT_DEVICE(this.appContext));
					}
					if (!ds.connector.isConnected()) {
						AppState.bluetoothScanner.stopBleScan();
						ds.connector.autoConnectDevice(ds, dev);
					}
				}
			}
		}
		this.bleScanIndex++;
		this.connectBleDevices();
	}

	/**
	 * connect usb devices.
	 */
	public final void connectUsbDevices() {

		// Recursive walk over saved sessions by usbScanIndex. A session labelled USB or CAT_USB is
		// paired with the attached device of the same chip serial, gets a connector by vendor type
		// if it has none, and auto connects if not connected. For example, sessions [USB,
		// BLUETOOTH, CAT_USB] with both serials attached connect indexes 0 and 2 and skip 1, and
		// reaching 3 resets the index.
		if (AppState.deviceSessions.size() > this.usbScanIndex) {
			boolean isExist = false;
			if (AppState.deviceSessions.get(this.usbScanIndex).deviceLabel.contains("USB")) {
				for (UsbDevice device : this.usbDevices) {
					if (AppState.deviceSessions.get(this.usbScanIndex).chipSerialNum.equals(this.getUsbSerial(device))) {
						String deviceName = AppState.deviceSessions.get(this.usbScanIndex).modelName;
						if (AppState.deviceSessions.get(this.usbScanIndex).connector == null) {
							if (AppState.deviceSessions.get(this.usbScanIndex).vendorName.equals(AppState.typeUsb)) {
								AppState.deviceSessions.get(this.usbScanIndex).setConnector(
										new USB_DEVICE(this.appContext, this.self));
							} else if (AppState.deviceSessions.get(this.usbScanIndex).vendorName.equals(AppState.typePad)) {
								AppState.deviceSessions.get(this.usbScanIndex).setConnector(
										new USB_PAD(this.appContext));
								((USB_PAD) AppState.deviceSessions.get(this.usbScanIndex).connector).setMultiPad(
										AppState.deviceSessions.get(this.usbScanIndex).readyFlag);
							} else if (AppState.deviceSessions.get(this.usbScanIndex).vendorName.equals("CAT")) {
								if ("CAT_USB".equals(AppState.deviceSessions.get(this.usbScanIndex).deviceLabel)) {
									USB_DEVICE usbPAD = new CAT_DEVICE(this.appContext, this.self);
									usbPAD.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
									AppState.deviceSessions.get(this.usbScanIndex).setConnector(usbPAD);
								} else if ("CAT_SERIAL".equals(AppState.deviceSessions.get(this.usbScanIndex).deviceLabel)) {
									USB_DEVICE usbPAD = new CAT_DEVICE(this.appContext, this.self);
									usbPAD.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
									AppState.deviceSessions.get(this.usbScanIndex).setConnector(usbPAD);
								}
							}
						}
						if (!AppState.deviceSessions.get(this.usbScanIndex).connector.isConnected()) {
							AppState.deviceSessions.get(this.usbScanIndex).connector.autoConnectDevice(
									AppState.deviceSessions.get(this.usbScanIndex), device);
						}
						// isExist keeps the outer step from advancing a second time after the
						// recursive call returns.
						isExist = true;
						this.usbScanIndex++;
						this.connectUsbDevices();
						break;
					}
				}
				if (!isExist) {
					this.usbScanIndex++;
					this.connectUsbDevices();
				}
			} else {
				this.usbScanIndex++;
				this.connectUsbDevices();
			}
		} else {
			this.usbScanIndex = 0;
		}
	}

	/**
	 * connect serial devices.
	 */
	public final void connectSerialDevices() {

		if (AppState.deviceSessions == null) {
			return;
		}
		// Same walk for serial ports. A session with SERIAL in its label is matched to the port
		// equal to its portName, given a serial-typed connector by vendor type if it has none, and
		// auto connected with that port name; past the end, serialScanIndex returns to 0.
		if (AppState.deviceSessions.size() > this.serialScanIndex) {
			boolean isExist = false;
			this.serialPorts.size();
			if (AppState.deviceSessions.get(this.serialScanIndex).deviceLabel.contains("SERIAL")) {
				for (Object obj : this.serialPorts) {
					if (obj.equals(AppState.deviceSessions.get(this.serialScanIndex).portName)) {
						obj.toString();
						String port = AppState.deviceSessions.get(this.serialScanIndex).portName;
						obj.toString();
						String deviceName = AppState.deviceSessions.get(this.serialScanIndex).modelName;
						if (AppState.deviceSessions.get(this.serialScanIndex).connector == null) {
							if (AppState.deviceSessions.get(this.serialScanIndex).vendorName.equals(AppState.typeUsb)) {
								USB_DEVICE usbPAD = new USB_DEVICE(this.appContext, this.self);
								usbPAD.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
								AppState.deviceSessions.get(this.serialScanIndex).setConnector(usbPAD);
							} else if (AppState.deviceSessions.get(this.serialScanIndex).vendorName.equals(AppState.typePad)) {
								USB_PAD usbPAD = new USB_PAD(this.appContext);
								usbPAD.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
								usbPAD.setMultiPad(AppState.deviceSessions.get(this.serialScanIndex).readyFlag);
								AppState.deviceSessions.get(this.serialScanIndex).setConnector(usbPAD);
							} else if (AppState.deviceSessions.get(this.serialScanIndex).vendorName.equals("CAT")) {
								USB_DEVICE usbPAD = new CAT_DEVICE(this.appContext, this.self);
								usbPAD.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
								AppState.deviceSessions.get(this.serialScanIndex).setConnector(usbPAD);
							}
						}
						if (!AppState.deviceSessions.get(this.serialScanIndex).connector.isConnected()) {
							AppState.deviceSessions.get(this.serialScanIndex).connector.autoConnectDevice(
									AppState.deviceSessions.get(this.serialScanIndex), obj);
						}
						isExist = true;
						this.serialScanIndex++;
						this.connectSerialDevices();
						break;
					}
				}
				if (!isExist) {
					this.serialScanIndex++;
					this.connectSerialDevices();
				}
			} else {
				this.serialScanIndex++;
				this.connectSerialDevices();
			}
		} else {
			this.serialScanIndex = 0;
		}
	}

	/**
	 * Sign drawing has an empty body, so strokes are ignored here.
	 */
	@Override
	public final void onDrawSign(int x, int y, int agg) {
	}

	/**
	 * An empty nested interface that declares no members.
	 */
	public interface MarkerInterface {
	}
}
