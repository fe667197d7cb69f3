/*
 * Shows the saved gates as a list and marks each one reachable or lost from Bluetooth LE scan
 * results and classic discovery. It talks to the chosen gate through a bound BleService by sending
 * hex command strings. Once GATT services are discovered, the board type is queried. Then the
 * stored password is checked and the mode is read, after which the status is polled in a loop. The
 * field cmdType holds the kind of the last command sent, and the data receiver uses it to decide
 * how to parse each reply. Opening a door repeats a command for five seconds, sends the matching
 * close command and then ends the process.
 */
package com.seldelio.easyBlue;

import Interfaces.CallBackBT;

import Models.Gate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.seldelio.intercomClientOpenDoor.util.CBXLog;
import com.seldelio.intercomClientOpenDoor.util.SPUtil;
import com.seldelio.intercomClientOpenDoor.util.Utils;

import java.util.ArrayList;

/**
 * Activity that owns the gate list, the BLE service binding and the command state machine run on
 * mHandler.
 */
public class Bluemd extends Activity {

	private static final String TAG = "Bluemd";

	public static final String DEVICE_NAME = "device_name";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * A new gate is refused at this count, but gates already saved may still be reconnected.
	 */
	protected static final int MAX_GATES = 4;
	private static final int CMD_BOARD_TYPE = 0;
	private static final int CMD_CHECK_PWD = 1;
	private static final int CMD_QUERY_MODE = 2;
	private static final int CMD_QUERY_STATUS = 3;
	private static final int CMD_NO_REPLY = 4;
	private static final int CMD_CHANGE_PWD = 5;

	/**
	 * Starts at -1, so replies that arrive before any command is sent fall into the default branch
	 * and are ignored.
	 */
	private int cmdType = -1;
	private static final int MSG_SEND = 0;
	private static final int MSG_EXIT = 1;
	private static final int MSG_UPDATE_UI = 3;
	private static final int MSG_QUERY_STATUS = 4;
	private static final int MSG_RESEND_BOARD_TYPE = 5;
	private static final int MSG_QUERY_BOEARD_FAILED = 6;

	private BleService mBleService = null;
	private boolean isConnected = false;
	/**
	 * Static, so its value outlives this activity instance. It is set once the password check or
	 * the mode query succeeds, and cleared by resetDefault and disonnect.
	 */
	public static boolean isVerify = false;
	private String mConnectedDeviceName = null;
	boolean passwordInit = false;
	/**
	 * Twelve relay flags decoded from a status reply: entries 0-7 come from its first byte and
	 * entries 8-11 from the low four bits of its second byte.
	 */
	private boolean[] statusOn = new boolean[12];
	/**
	 * The last four hex characters of a status reply. The initial "0000" decodes to the pair 0/0,
	 * which showTemp displays as "NC".
	 */
	private String tempStr = "0000";

	String selectedGateName = "";
	private TextView tv_status, tvDoorOpen;
	ImageButton btnOpenScreen;
	Button btnTemp;
	RelativeLayout clickRel;
	RelativeLayout openScreenRel;

	/**
	 * While true, a sent command does not reschedule status polling, so the repeating open command
	 * is not interleaved with status queries.
	 */
	private boolean queryStatusPause = false;

	private ProgressDialog progressDialog;
	DialogPassword dialog;
	DialogName dialogName;

	ListView main_panels_listview;
	GateAdapter gateAdapter;
	Gate selectedGate;
	Gate selectedGateNew;

	ArrayList<Gate> gateArrayList = new ArrayList<Gate>();

	/**
	 * False until the first setPanelList call, which marks every stored gate as not available
	 * until a scan reports it.
	 */
	boolean setPanelListStarted = false;
	long runDevicesAvalableSecond = 5; //if device not in used in this number of seconds will show lost mode
	/**
	 * Time of the last availability pass, used to run at most one pass per
	 * runDevicesAvalableSecond.
	 */
	long runDevicesAvalableTS = 0;

	// btadapter
	private BluetoothAdapter mBluetoothAdapter = null;

	private BroadcastReceiver mReceiver;

	/**
	 * Set while the system enable-Bluetooth request is pending, so onResume and the add button do
	 * not launch it again. It is reset in onStart.
	 */
	private boolean mEnablingBT;

	Handler avalableHandler;
	Runnable avalableRunnable;

	private BluetoothLeScanner mBluetoothLeScanner = null;
	private ScanCallback mScanCallback = null;

	/**
	 * Finds the views and registers the GATT receiver. If there is no Bluetooth adapter, it shows
	 * the exit dialog and returns early, without binding BleService or building the gate list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);

		LocalData.SetSP(PreferenceManager.getDefaultSharedPreferences(this));

		ButterKnife.bind(this);

		tv_status = (TextView) this.findViewById(R.id.tvHeader);

		// Uncaught exceptions on any thread are routed to ExceptionHandler from here on.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		main_panels_listview = (ListView) findViewById(R.id.main_panels_listview);

		clickRel = (RelativeLayout) findViewById(R.id.clickRel);
		clickRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.toast(Bluemd.this, getString(R.string.please_wait));
			}
		});
		tvDoorOpen = (TextView) findViewById(R.id.tvDoorOpen);
		openScreenRel = (RelativeLayout) findViewById(R.id.openScreenRel);
		openScreenRel.setVisibility(View.VISIBLE);
		btnOpenScreen = (ImageButton) findViewById(R.id.btnOpenScreen);
		btnTemp = (Button) findViewById(R.id.btnTemp);

		// Registered before the adapter check, so onDestroy can always unregister it.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		View btnAdd = findViewById(R.id.btnSet);

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check bt isenable
				if (!mEnablingBT) { // If we are not currently enabling
									// bluetooth. Otherwise we will get into a
									// loop.
					if ((mBluetoothAdapter != null)
							&& (!mBluetoothAdapter.isEnabled())) {
						mEnablingBT = true;
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent,
								Bluemd.REQUEST_ENABLE_BT);
					}
				}

				checkGPS();
				connect();
			}
		});

		View btnSetOne = findViewById(R.id.btnSetBig);
		btnSetOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gateArrayList.size() >= MAX_GATES) {
					Utils.toast(Bluemd.this, getString(R.string.max_gates));
				}
				connect();
			}
		});

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			finishDialogNoBluetooth();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			initPermission();
		}
		
		// BleService becomes usable only after mServiceConnection.onServiceConnected runs; until
		// then mBleService is null.
		boolean bindResult = bindService(new Intent(this, BleService.class),
				mServiceConnection, BIND_AUTO_CREATE);
		CBXLog.D(TAG, "Try to bindService=" + bindResult);

		Button btnSet2 = (Button) findViewById(R.id.btnSet2);
		btnSet2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bluemd.this.openOptionsMenu();
			}
		});

		mHandler.sendEmptyMessage(MSG_UPDATE_UI);

		// Builds the list and, on the first call, starts discovery listening and the LE scan.
		setPanelList();

	}

	public static void alertUserWithTitleAndMessage(Context ctx, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(message)
				.setPositiveButton(ctx.getString(R.string.ok), null).show();
	}

	/**
	 * Reloads the gates from LocalData while keeping the Gate instances already in memory, so
	 * their availability flags survive a reload. It then rebuilds the adapter and its callbacks.
	 * Each rename, remove, password check or naming dialog calls it again.
	 */
	private void setPanelList() {
		ArrayList<Gate> gateArrayListNew = LocalData.getBluetoothObjects();
		if (gateArrayList != null) {
			for (int i = 0; i < gateArrayListNew.size(); i++) {
				if (!setPanelListStarted) {
					// set them all as not avalivle first time only
					gateArrayListNew.get(i).setAvalble(false);
				}
				// findInArray matches the stored gate against the current list. Reusing the match
				// keeps its availability state instead of taking the fresh copy from storage.
				Gate g = gateArrayListNew.get(i).findInArray(gateArrayList);
				if (g != null) {
					// gate is already in array so keep the existing instance
					gateArrayListNew.set(i, g);
				}
			}
		}
		setPanelListStarted = true;
		// The list is cleared and refilled in place because the adapter and the scan callbacks
		// refer to this same ArrayList object.
		gateArrayList.clear();
		gateArrayList.addAll(gateArrayListNew);

		// Registered only once; later calls skip both this receiver and the LE scan start.
		if (mReceiver == null) {

			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					CBXLog.D(TAG, "onReceive:" + intent.getAction());
					if (BluetoothDevice.ACTION_FOUND
							.equals(intent.getAction())) {
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						deviceFound(device);
					}
				}
			};
			registerReceiver(mReceiver, filter);
			// Starts the LE scan, which then feeds deviceFound and runDevicesAvalable.
			searchRefresh();
		}

		// The large add button is visible only when no gate is saved.
		if (gateArrayList.size() == 0) {
			findViewById(R.id.btnSetBig).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnSetBig).setVisibility(View.GONE);
		}


		// A new adapter is created on every call, so the three callbacks below are wired again
		// each time.
		gateAdapter = new GateAdapter(Bluemd.this, gateArrayList);
		main_panels_listview.setAdapter(gateAdapter);
		// A long press opens the naming dialog. Its three callbacks rename and store the gate,
		// remove it, or start the password dialog with passwordInit set so that a successful check
		// sends the new password.
		gateAdapter.setCallBackBTLongClick(new CallBackBT() {
			@Override
			public void onSuccess(Object obj) {
				final Gate gate = (Gate) obj;

				dialogName = new DialogName(Bluemd.this, gate, new CallBackBT() {
					@Override
					public void onSuccess(Object obj) {
						gate.setName((String) obj);
						LocalData.addBluetoothObject(gate);

						if (selectedGate != null
								&& selectedGate.isSame(gate)) {
							selectedGate = gate;
							selectedGateName = selectedGate.getName();
							if (tv_status
									.getText()
									.toString()
									.startsWith(
											getString(R.string.title_connected_to))) {
								tv_status
										.setText(getString(R.string.title_connected_to)
												+ " " + selectedGateName);
							}
						}
						dialogName.dismiss();
						setPanelList();
					}

					@Override
					public void onError(String message) {
					}
				}, new CallBackBT() {
					@Override
					public void onSuccess(Object obj) {

						LocalData.removeBluetoothObject(gate);
						dialogName.dismiss();
						setPanelList();
					}

					@Override
					public void onError(String message) {
					}
				}, new CallBackBT() {
					@Override
					public void onSuccess(Object obj) {

						dialogName.dismiss();
						selectedGate = gate;
						passwordInit = true;
						popEditPasswordDo();

					}

					@Override
					public void onError(String message) {
					}
				});

			}

			@Override
			public void onError(String message) {

			}
		});

		// Tapping either door button runs the matching open flow. If the gate is not yet connected
		// and verified, that flow only records the request.
		gateAdapter.setCallBackBTGate1(new CallBackBT() {
			@Override
			public void onSuccess(Object obj) {

				openDoorThread((Gate) obj);

			}

			@Override
			public void onError(String message) {

			}
		});

		gateAdapter.setCallBackBTGate2(new CallBackBT() {
			@Override
			public void onSuccess(Object obj) {
				openDoorThread2((Gate) obj);

			}

			@Override
			public void onError(String message) {

			}
		});

	}

	/**
	 * Starts a single LE scan on API 21 and above. If the adapter is off, getBluetoothLeScanner
	 * yields null and no scan starts; the next setPanelList call will not retry it, because
	 * mReceiver is already set.
	 */
	private void searchRefresh() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			if (mBluetoothLeScanner == null) {
				mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

				if (mBluetoothLeScanner == null) {
					return; // Bluetooth not on
				}

				// The callback is kept in mScanCallback so onDestroy can stop this scan.
				mBluetoothLeScanner.startScan(mScanCallback = new ScanCallback() {

					@Override
					public void onScanResult(int callbackType,
											 final ScanResult result) {
						super.onScanResult(callbackType, result);

						// Each result refreshes the matching gate, then gives the lost-gate check
						// a chance to run.
						deviceFound(result.getDevice().getAddress());
						runDevicesAvalable();
					}
				});

			}

		}
	}

	/**
	 * Each delayed pass schedules the next, so lost gates are still detected when no scan results
	 * arrive to trigger a check. The null handler guard keeps it to one pending pass.
	 */
	private void runDevicesAvalableLoop() {
		if ( avalableHandler != null) return;
		Log.d(TAG,"runDevicesAvalableLoop");
		avalableHandler = new Handler();
		avalableRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "runDevicesAvalableLoop run");
				// Clearing the handler lets the runDevicesAvalable call below schedule the next
				// pass, which keeps the loop alive.
				avalableHandler.removeCallbacks(avalableRunnable);
				avalableHandler = null;

				runDevicesAvalable();
			}
		};
		avalableHandler.postDelayed(avalableRunnable, runDevicesAvalableSecond*1000);
	}

	private void runDevicesAvalable() { //marks devices as lost when they were not seen within runDevicesAvalableSecond seconds
		// Throttle: with runDevicesAvalableSecond = 5, a call made 3000 ms after the previous pass
		// returns at once, and a call made at 5001 ms runs a new pass.
		if (System.currentTimeMillis() - runDevicesAvalableTS < runDevicesAvalableSecond*1000) {
			return;
		}

		runDevicesAvalableTS = System.currentTimeMillis();

		runDevicesAvalableLoop();

		Log.d(TAG, "runDevicesAvalable");

		// A gate counts as lost when its availability timestamp is more than five seconds old. The
		// connected selected gate is exempt and forced to available, because a connected device
		// may stop showing up in scans.
		for (int i = 0; i < gateArrayList.size(); i++) {
			//if it is connected don't put it in lost mode.
			if (selectedGate != null && isConnected && selectedGate.isSame(gateArrayList.get(i))) {
				boolean wasOrgAvalble = gateArrayList.get(i).isAvalble();
				gateArrayList.get(i).setAvalble(true);
				if (!wasOrgAvalble) {
					gateAdapter.notifyDataSetChanged();
				}
				continue;
			}

			long Tst = gateArrayList.get(i).getAvalableTimestamp();

			if (System.currentTimeMillis() - Tst >  runDevicesAvalableSecond*1000) {
				deviceLost(gateArrayList.get(i).getBtAddress());
			}
		}
	}

	private void deviceFound(BluetoothDevice device) {
		if (device == null) {
			return;
		}
		deviceFound(device.getAddress());
	}
	/**
	 * Marks the first gate whose address matches as available. The list view is refreshed only
	 * when the flag actually changes.
	 */
	private void deviceFound(String address) {

		for (int i = 0; i < gateArrayList.size(); i++) {
			if(gateArrayList.get(i).isSame(address)) {

				boolean wasOrgAvalble = gateArrayList.get(i).isAvalble();
				gateArrayList.get(i).setAvalble(true);
				if (!wasOrgAvalble) {
					gateAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	private void deviceLost(BluetoothDevice device) {
		if (device != null) {
			deviceLost(device.getAddress());
		}
	}

	/**
	 * Mirror of deviceFound: it clears the flag on the first matching gate and refreshes the view
	 * only if that gate was available.
	 */
	private void deviceLost(String address) {
		for (int i = 0; i < gateArrayList.size(); i++) {
			if(gateArrayList.get(i).isSame(address)) {

				boolean wasOrgAvalble = gateArrayList.get(i).isAvalble();
				gateArrayList.get(i).setAvalble(false);
				if (wasOrgAvalble) {
					gateAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * mEnablingBT is cleared here, so onResume may ask again to enable Bluetooth if the user
	 * refused. Status polling resumes if the gate was already verified.
	 */
	@Override
	public void onStart() {
		super.onStart();
		CBXLog.D(TAG, "onStart");

		mEnablingBT = false;
		if(isVerify){
			queryStatus();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		CBXLog.D(TAG, "onResume");

		// MSG_UPDATE_UI has no work in the handler, so this delayed message has no effect.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 600);

		// Classic discovery is cancelled and restarted on each resume; ACTION_FOUND results reach
		// mReceiver. Any exception here, including a missing adapter, is only printed.
		try {
			if (mBluetoothAdapter.isDiscovering())
				mBluetoothAdapter.cancelDiscovery();
			mBluetoothAdapter.startDiscovery();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!mEnablingBT) { // If we are not currently enabling bluetooth.
							// Otherwise we will get into a loop.
			if ((mBluetoothAdapter != null)
					&& (!mBluetoothAdapter.isEnabled())) {
				mEnablingBT = true;
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent,
						Bluemd.REQUEST_ENABLE_BT);
			}
		}

		checkGPS();

	}

	// GPS
	AlertDialog.Builder gpsAlert;
	AlertDialog gpsAlertDialog;

	/**
	 * Shows one non-cancelable dialog pointing to location settings while the GPS provider is off,
	 * and dismisses it once the provider is on. A dialog that is already showing is not
	 * duplicated.
	 */
	public void checkGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if(gpsAlertDialog != null && gpsAlertDialog.isShowing()){
				return;
			}

			gpsAlert = new AlertDialog.Builder(this);
			gpsAlert.setTitle("Location Manager");
			gpsAlert.setMessage("You must enable GPS in order to use Go app");
			gpsAlert.setPositiveButton("Go to GPS settings",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			gpsAlert.setCancelable(false);

			gpsAlertDialog = gpsAlert.create();
			gpsAlertDialog.show();
		} else {
			if(gpsAlertDialog != null){
				gpsAlertDialog.dismiss();
			}
		}
	}

	/**
	 * The four custom actions are broadcast by BleService. The ACL-disconnected action is treated
	 * like a GATT disconnect.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tinysine.tosrblue.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tinysine.tosrblue.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.tinysine.tosrblue.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tinysine.tosrblue.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	/**
	 * Retries an open that openDoorThread or openDoorThread2 deferred because the gate was not yet
	 * verified. It is called after a password or mode reply sets isVerify.
	 */
	void openDoorThreadIfNeeded() {

		if (!isVerify) {
			return;
		}

		if (isNeedToOpenDoor) {
			openDoorThread(selectedGate);
		}
		if (isNeedToOpenDoor2) {
			openDoorThread2(selectedGate);
		}

	}

	/**
	 * isNeedToOpenDoor records a deferred open request; isopen guards against a second open of
	 * door 1 while one is running.
	 */
	boolean isNeedToOpenDoor = false;
	boolean isopen = false;
	long time;
	/**
	 * Opens door 1 only when connectToGate reports a connected and verified gate. Otherwise it
	 * records the request for openDoorThreadIfNeeded. After five seconds a worker thread hides the
	 * overlay, sends the close command, stops the sound and calls closeApp.
	 */
	void openDoorThread(Gate g) {
		selectedGate = g;

		if (!connectToGate(selectedGate)) {
			isNeedToOpenDoor = true;
			return;
		}

		if (isopen) {
			// door is already being opened
			return;
		}
		openDoor();
		isNeedToOpenDoor = false;
		isopen = true;
		Log.d("SendMessage", " BuildingActivity openDoorThread to--> SendMessageStopRing ");

		tvDoorOpen.setVisibility(View.VISIBLE);
		clickRel.setVisibility(View.VISIBLE);
		// The five-second wait runs off the UI thread; view changes go back through runOnUiThread.
		new Thread() {
			public void run() {
				time = System.currentTimeMillis();
				Log.d("SendMessage", " BuildingActivity RingPlayer to--> StartOpenDoor ");
				RingPlayerDoor
						.StartOpenDoor(Bluemd.this);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					public void run() {
						tvDoorOpen.setVisibility(View.GONE);
						clickRel.setVisibility(View.GONE);
					}
				});
				closeDoor();
				RingPlayerDoor.StopOpenDoor();
				isopen = false;
				closeApp();
				disonnect();
			}
		}.start();
	}

	/**
	 * System.exit ends the whole process, not just this activity.
	 */
	public void closeApp() {
		System.exit(1);
	}

	/**
	 * Leaving the screen while a door is open sends the close command at once and ends the
	 * process, instead of waiting for the five-second thread.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(isopen){
			closeDoor();
			isopen = false;
			closeApp();
		}
		if(isopen2){
			closeDoor2();
			isopen2 = false;
			closeApp();
		}

	}

	/**
	 * Stops status polling and starts repeating the open command every 500 ms through sendCmdLoop.
	 * The repetition lasts until closeDoor removes the pending MSG_SEND messages.
	 */
	private boolean openDoor() {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}

		queryStatusPause = true;
		mHandler.removeMessages(MSG_QUERY_STATUS);
		sendCmdLoop("65");
		return true;
	}

	/**
	 * Removes every pending MSG_SEND, which ends the repeat loop for both doors. It then sends the
	 * close command once and restarts status polling, and queryStatus clears queryStatusPause.
	 */
	private void closeDoor() {
		if (!isopen) {
			return;
		}

		try {
			mHandler.removeMessages(MSG_SEND);
			mBleService.WriteString("6F");
			queryStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Door 2 version of openDoor with its own command string.
	 */
	private boolean openDoor2() {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}

		queryStatusPause = true;
		mHandler.removeMessages(MSG_QUERY_STATUS);

		sendCmdLoop("66");

		return true;
	}

	/**
	 * Same as closeDoor but guarded by isopen2 and sending the door 2 close string.
	 */
	private void closeDoor2() {
		if (!isopen2) {
			return;
		}

		try {
			mHandler.removeMessages(MSG_SEND);
			mBleService.WriteString("70");
			queryStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	boolean isNeedToOpenDoor2 = false;
	boolean isopen2 = false;
	/**
	 * Door 2 version of openDoorThread. Only the status text is shown during the wait; the
	 * clickRel overlay is not.
	 */
	void openDoorThread2(Gate g) {
		selectedGate = g;

		if (!connectToGate(selectedGate)) {
			isNeedToOpenDoor2 = true;
			return;
		}

		if (isopen2) {
			// door is already being opened
			return;
		}
		openDoor2();
		isNeedToOpenDoor2 = false;
		isopen2 = true;
		Log.d("SendMessage", " BuildingActivity openDoorThread to--> SendMessageStopRing ");
		tvDoorOpen.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				time = System.currentTimeMillis();
				Log.d("SendMessage", " BuildingActivity RingPlayer to--> StartOpenDoor ");
				RingPlayerDoor
						.StartOpenDoor(Bluemd.this);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					public void run() {
						tvDoorOpen.setVisibility(View.GONE);
					}
				});
				closeDoor2();
				RingPlayerDoor.StopOpenDoor();
				isopen2 = false;
				closeApp();
				disonnect();
			}
		}.start();
	}

	/**
	 * Drops the GATT link and clears both the selection and the static verified flag.
	 */
	private void disonnect() {
		mBleService.disconnect();
		selectedGate = null;
		isVerify = false;
	}

	/**
	 * arg2 = 1 marks the message as repeating: the MSG_SEND handler re-posts a copy every 500 ms.
	 * CMD_NO_REPLY means any reply that arrives is not parsed.
	 */
	private void sendCmdLoop(String cmd) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = CMD_NO_REPLY;
		msg.arg2 = 1;
		msg.what = MSG_SEND;
		msg.obj = cmd;
		mHandler.sendMessage(msg);
	}

	/**
	 * Setting cmdType here makes the next reply parse as status. Each MSG_QUERY_STATUS calls back
	 * into this method, so polling repeats every 600 ms until the message is removed.
	 */
	private void queryStatus() {
		queryStatusPause = false;
		cmdType = CMD_QUERY_STATUS;
		mHandler.removeMessages(MSG_QUERY_STATUS);
		mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATUS, 600);

	}

	/**
	 * resetDefault runs first, so any current link is dropped before the device list is shown.
	 */
	private void connect() {
		CBXLog.D(TAG, "connect");
		resetDefault();

		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Returns true only when the bound GATT device has this gate's address and is both connected
	 * and verified. Every other case starts the missing step: reconnecting, a password check, or a
	 * fresh connection to the new address. It then returns false.
	 */
	private boolean connectToGate(Gate g) {
		selectedGateName = g.getName();
		// alreary cannected to this device...

		if (mBleService != null
				&& mBleService.mBluetoothGatt != null
				&& mBleService.mBluetoothGatt.getDevice() != null
				&& mBleService.mBluetoothGatt.getDevice().getAddress() != null
				&& mBleService.mBluetoothGatt.getDevice().getAddress()
						.equals(g.getBtAddress())) {
			// The same device is bound but not connected, so only a reconnect is started.
			if (!isConnected) {
				// already btService try to connect?
				live(selectedGate.getBtAddress());
				return false;
			}
			if (isVerify) {
				return true;
			}

			// cannot verify
			popEditPassword();
			return false;
		}
		// not already connected set bt address and connect
		selectedGate = g;
		// Switching to another gate clears verification before disconnecting the old one.
		isVerify = false;
		mBleService.disconnect();
		live(selectedGate.getBtAddress());
		return false;
	}

	/**
	 * mBleService is set here; many calls below dereference it without a null check, so they
	 * require the service to be bound.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBleService = ((BleService.LocalBinder) service).getService();
			// If BleService cannot initialize Bluetooth, the activity finishes.
			if (!mBleService.initialize()) {
				CBXLog.E(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			CBXLog.D(TAG, "mBleService is okay");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			CBXLog.D(TAG, "onServiceDisconnected");
			mBleService = null;
		}
	};

	/**
	 * Drives the connection state machine. A GATT connect shows "connecting"; service discovery
	 * starts the board-type query; data replies are decoded according to cmdType.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			CBXLog.D(TAG, "onReceive:" + action);

			// Services are not discovered yet at this point, so only the "connecting" status is
			// shown.
			if ("com.tinysine.tosrblue.ACTION_GATT_CONNECTED".equals(action)) {
				tv_status.setText(R.string.title_connecting);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				deviceFound(device);

			} else if ("com.tinysine.tosrblue.ACTION_GATT_DISCONNECTED".equals(action)
				|| 	BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				resetDefault();
				tv_status.setText(R.string.title_not_connected);
			} else if ("com.tinysine.tosrblue.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

				isConnected = true;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				deviceFound(device);

				tv_status.setText(getString(R.string.title_connected_to) + " "
						+ selectedGateName);

				// The board-type query is sent after 1000 ms. A resend is scheduled at 3000 ms in
				// case no reply arrives; a board-type reply cancels it.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_SEND;
				msg.arg1 = CMD_BOARD_TYPE;
				msg.obj = "3C";
				mHandler.sendMessageDelayed(msg, 1000);
				mHandler.sendEmptyMessageDelayed(MSG_RESEND_BOARD_TYPE, 3000);

				// If the gate has a stored password, this sends the check right away; otherwise it
				// opens the password dialog.
				popEditPassword();

			} else if ("com.tinysine.tosrblue.ACTION_DATA_AVAILABLE".equals(action)) {
				String responseStr = Utils.hex2String(intent
						.getByteArrayExtra("com.tinysine.tosrblue.EXTRA_DATA"));
				CBXLog.D(TAG, "responseStr:" + responseStr + "  cmdType: "
						+ cmdType);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Any reply counts as a sighting of the selected gate, which keeps it from being
				// marked lost.
				if(selectedGate != null) {
					deviceFound(selectedGate.getBtAddress());
				} else {
					deviceFound(device);
				}

				// The reply is read according to the last command sent, so a reply arriving after
				// a newer command is read by the newer command's rules.
				switch (cmdType) {
				case CMD_BOARD_TYPE:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					mHandler.removeMessages(MSG_RESEND_BOARD_TYPE);
					mHandler.removeMessages(MSG_QUERY_BOEARD_FAILED);

					// A reply ending in "1" leads to the password check. Any other reply skips the
					// check: it marks the gate verified and goes straight to the mode query.
					if (responseStr.endsWith("1")) {
						popEditPassword();
					} else {

						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND;
						msg.arg1 = CMD_QUERY_MODE;
						msg.obj = "43";
						isVerify = true;
						mHandler.sendMessage(msg);

					}
					break;
				case CMD_CHECK_PWD:
					// Only the reply "01" counts as a correct password. On success the gate is
					// stored, the dialog closed and the list rebuilt, a deferred open is retried,
					// and the mode is then queried.
					if ("01".equals(responseStr)) {
						isVerify = true;

						if (passwordInit) {
							Utils.toast(Bluemd.this, "Verify successful!");
							sendChangePassword();
						}
						passwordInit = false;

						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND;
						msg.arg1 = CMD_QUERY_MODE;
						msg.obj = "43";

						LocalData.addBluetoothObject(selectedGate);

						if(dialog != null){
							dialog.dismiss();
						}
						setPanelList();
						openDoorThreadIfNeeded();

						mHandler.sendMessage(msg);
					} else {
						// On failure before verification, the stored password is cleared and
						// saved, so popEditPassword falls through to the dialog instead of
						// resending the same check.
						if (!isVerify) {
							Utils.toast(Bluemd.this,
									"Verify failed, password incorrect! Please reset your board!");
							selectedGate.setPassword("");
							LocalData.addBluetoothObject(selectedGate);
							popEditPassword();
						}
					}
					break;
				case CMD_QUERY_MODE:
					isVerify = true;
					// A valid reply has 24 hex characters, which is 12 two-character fields, each
					// one saved as "mode1".."mode12". For example "4142..." saves mode1 = 0 and
					// mode2 = 1. Fields other than "41" or "42" leave the saved value unchanged.
					if (responseStr != null && !TextUtils.isEmpty(responseStr)
							&& responseStr.length() == 24) {
						for (int i = 0; i < responseStr.length() / 2; i++) {
							if (responseStr.substring(i * 2, 2 + i * 2)
									.equals("41")) {
								SPUtil.save(getApplicationContext(), "mode"
										+ (1 + i), 0);
							} else if (responseStr.substring(i * 2, 2 + i * 2)
									.equals("42")) {
								SPUtil.save(getApplicationContext(), "mode"
										+ (1 + i), 1);
							}
						}
					}

					openDoorThreadIfNeeded();
					queryStatus();
					break;
				case CMD_QUERY_STATUS:
					// The reply must be 8 hex characters. Example "0301....": 0x03 sets
					// statusOn[0] and statusOn[1], and 0x01 in the second byte sets statusOn[8].
					if (!TextUtils.isEmpty(responseStr) && 8 == responseStr.length()) {

						String oneToEight = responseStr.substring(0, 2);
						CBXLog.D(TAG, "oneToEight:" + oneToEight);
						int value = Integer.parseInt(oneToEight, 16);
						CBXLog.D(TAG, "oneToEight value:" + value);
						for(int i=0; i<8; i++){
							statusOn[i] = 1 == ((value >> i) & 0x01);
							CBXLog.D(TAG, "status " + (i+1) + ":" + ((value & 0x01)==1));
						}

						String nineTo12 = responseStr.substring(2, 4);
						CBXLog.D(TAG, "nineTo12:" + nineTo12);
						value = Integer.parseInt(nineTo12, 16);
						CBXLog.D(TAG, "nineTo12 value:" + value);
						for(int i=0; i<4; i++){
							statusOn[8 + i] = 1 == ((value >> i) & 0x01);
							CBXLog.D(TAG, "status " + (i+9) + ":" + ((value & 0x01)==1));
						}

						// The last four characters carry the temperature pair that showTemp
						// decodes.
						tempStr = responseStr.substring(4, 8);

						showTemp();
					}

					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The main-thread state machine. MSG_SEND writes a command and may repeat it or reschedule
	 * polling. MSG_QUERY_STATUS polls. The board-type messages run the retry and fallback chain.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CBXLog.D(TAG, "handleMessage:" + msg.what + ", " + msg.arg1);
			switch (msg.what) {
			case MSG_SEND:

				// Recording cmdType at send time is what tells mGattUpdateReceiver how to decode
				// the reply.
				cmdType = msg.arg1;
				String cmdString = msg.obj.toString();

				mBleService.WriteString(cmdString);

				// Sending a password-change command commits getPasswordNew locally.
				if(cmdType == CMD_CHANGE_PWD){
					Utils.toast(Bluemd.this,
							"Password change successful!");

					selectedGate.setPassword(selectedGate.getPasswordNew());

					LocalData.addBluetoothObject(selectedGate);
				}

				// Repeating messages copy themselves forward every 500 ms. Only
				// removeMessages(MSG_SEND) stops the chain.
				if (1 == msg.arg2) {
					Message lastMsg = mHandler.obtainMessage();
					lastMsg.arg1 = msg.arg1;
					lastMsg.arg2 = msg.arg2;
					lastMsg.what = msg.what;
					lastMsg.obj = msg.obj;
					mHandler.sendMessageDelayed(lastMsg, 500);
				}


				// Once verified, each sent command pushes the next status poll 200 ms out, unless
				// an open command has paused polling.
				if (isVerify && !queryStatusPause) {
					mHandler.removeMessages(MSG_QUERY_STATUS);
					mHandler.sendEmptyMessageDelayed(MSG_QUERY_STATUS, 200);
				}


				break;
			case MSG_EXIT: {
				finish();
				break;
			}
			case MSG_UPDATE_UI:

				break;

			// Writes the status request, then queryStatus sets cmdType and schedules the next poll
			// 600 ms later.
			case MSG_QUERY_STATUS:
				mBleService.WriteString("44");

				queryStatus();
				break;

			// Resends the board-type query once. If no reply cancels MSG_QUERY_BOEARD_FAILED
			// within 5000 ms, the flow falls back to the mode query.
			case MSG_RESEND_BOARD_TYPE:
				Message newMsg = mHandler.obtainMessage();
				newMsg.what = MSG_SEND;
				newMsg.arg1 = CMD_BOARD_TYPE;
				newMsg.obj = "3C";
				mHandler.sendMessage(newMsg);
				mHandler.sendEmptyMessageDelayed(MSG_QUERY_BOEARD_FAILED, 5000);
				break;

			// Fallback when the board type never answers: the mode query is sent without a
			// password check.
			case MSG_QUERY_BOEARD_FAILED:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Message newMsg2 = mHandler.obtainMessage();
				newMsg2.what = MSG_SEND;
				newMsg2.arg1 = CMD_QUERY_MODE;
				newMsg2.obj = "43";

				mHandler.sendMessage(newMsg2);

			}
		}
	};

	/**
	 * Asks, with request code 1, only for the permissions not yet granted. Nothing is requested
	 * when all are already held.
	 */
	private void initPermission() {

		String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

		ArrayList<String> toApplyList = new ArrayList<String>();

		for (String perm : permissions) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
				toApplyList.add(perm);
				// 进入到这里代表没有权限.

			}
		}
		// toArray fills this array only when the list size matches it, which holds here because it
		// is sized from the list.
		String tmpList[] = new String[toApplyList.size()];
		if (!toApplyList.isEmpty()) {
			ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 1);
		}

	}

	/**
	 * Decodes tempStr as a signed high byte in its first two characters and an unsigned low byte
	 * in its last two, in sixteenths of a degree. btnTemp's tag chooses Celsius ("0") or
	 * Fahrenheit. Parse errors are only printed.
	 */
	private void showTemp(){

		CBXLog.D(TAG, "tempStr:" + tempStr);
		Float tempS = null;
		try {

			int lsbInt = Integer.parseInt(tempStr.substring(0, 2), 16);
			int msbInt = Integer.parseInt(tempStr.substring(2, 4), 16);
			// Makes the first byte signed: a parsed 0xFF (255) becomes -1, so "FFF0" gives (240 +
			// -256) / 16 = -1.
			if(lsbInt < 0){
				if(lsbInt < -128){
					lsbInt += 256;
				}
			} else {
				if(lsbInt > 127){
					lsbInt -= 256;
				}
			}
			byte msb = (byte)lsbInt;
			lsbInt = msbInt;
			CBXLog.D(TAG, "lsb:" + lsbInt + ", msb:" + msb);
			if(msb == 0 && lsbInt == 0){
				btnTemp.setText("NC");
				return ;
			}

			if(lsbInt < 0){
				lsbInt = lsbInt+256;
			}
			// For example, tempStr "0190" gives msb 1 and lsb 144, so (144 + 1*256) / 16 =
			// 25, shown as "25.00℃". The pair 0/0 is shown as "NC" above, not as 0 degrees.
			tempS = (float) (lsbInt + (msb*256)) / 16;
			// The tag must be set on btnTemp; a null tag throws, and the catch below only prints
			// it.
			if("0".equals(btnTemp.getTag().toString())){
				btnTemp.setText(String.format("%.2f", tempS) + "℃");
				return ;
			}
			// For example 25 °C gives 25 * 9 / 5 + 32 = 77, shown as "77.00℉".
			double tempF = tempS * 9.0 / 5 + 32;
			btnTemp.setText(String.format("%.2f", tempF) + "℉");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stops status polling and drops the progress dialog. It disconnects only when a connection
	 * was recorded, and always clears verification.
	 */
	private void resetDefault(){

		CBXLog.D(TAG, "resetDefault");
		mHandler.removeMessages(MSG_QUERY_STATUS);

		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		// isConnected is cleared before disconnect so that the progress dialog's dismiss listener
		// and later checks see the link as gone.
		if(isConnected && mBleService != null){
			CBXLog.D(TAG, "disconnect ble service");
			isConnected = false;
			mBleService.disconnect();
		}

		isVerify = false;

	}

	/**
	 * Display Dialog indication bluetooth not support and finish app
	 */
	public void finishDialogNoBluetooth() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(R.string.alert_dialog_no_bt)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								nm.cancelAll();

								resetDefault();
								mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1200);
							}
						});
		alertDialogBuilder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		// Unlike connect(), this path opens the device list without calling resetDefault first.
		case R.id.connect:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.exit:
			exitConfirmDlg();
			return true;
		case R.id.mode:

			Intent intent = new Intent(Bluemd.this, ModeActivity.class);
			startActivity(intent);

			return true;
		}
		return false;
	}

	/**
	 * The device-list result either reconnects a known, available gate or starts naming a new one.
	 * The enable-Bluetooth result shows the exit dialog if the user left Bluetooth off.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CBXLog.D(TAG, "onActivityResult:" + requestCode + ","
				+ resultCode);

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.DEVICE_ADDRESS);

				// findInArray with an address returns null when the gate is not saved yet; only
				// that case is checked against MAX_GATES.
				Gate g = new Gate().findInArray(gateArrayList, address);
				// Only a gate that is not saved yet counts against the limit.
				if (g == null && gateArrayList.size() >= MAX_GATES) {
					alertUserWithTitleAndMessage(this, "", getString(R.string.max_gates));
					return;
				}
				// A saved gate that is not currently available goes through the naming flow again,
				// just like a new gate.
				if (g != null && g.isAvalble()) {
					// build alredy exsits
					selectedGate = g;
					selectedGateName = g.getName();
					live(address);
				} else {
					// connecting for first time
					CBXLog.D(TAG, "address:" + address);

					// passwordInit makes a successful password check also send the new password
					// from the dialog.
					passwordInit = true;
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);
					mConnectedDeviceName = data.getExtras().getString(
							Bluemd.DEVICE_NAME);

					showNameDialog(mConnectedDeviceName, device.getAddress());
				}

			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if ((mBluetoothAdapter != null)
					&& (!mBluetoothAdapter.isEnabled())) {
				finishDialogNoBluetooth();
			}

		}

	}

	/**
	 * If a naming dialog is already showing and this address is not stored, it connects directly
	 * without opening a second dialog. Otherwise, saving the name stores a new Gate for the
	 * address, rebuilds the list and connects.
	 */
	private void showNameDialog(String name, final String deviceAddres) {

		if (dialogName != null && dialogName.isShowing()) {
			if (LocalData.getBluetoothObject(deviceAddres) == null) {
				live(deviceAddres);
				return;
			}
		}

		dialogName = new DialogName(Bluemd.this, LocalData.getBluetoothObject(deviceAddres),
				new CallBackBT() {
			@Override
			public void onSuccess(Object obj) {
				// A fresh Gate is created rather than updating the stored one, and
				// LocalData.addBluetoothObject then saves it.
				selectedGate = new Gate();
				selectedGate.setName((String) obj);
				selectedGate.setBtAddress(deviceAddres);
				LocalData.addBluetoothObject(selectedGate);
				selectedGateName = selectedGate.getName();

				dialogName.dismiss();
				setPanelList();
				live(deviceAddres);
			}

			@Override
			public void onError(String message) {
			}
		});

	}

	/**
	 * Releases everything that onCreate and setPanelList set up: the service binding, both
	 * receivers, pending handler messages, the availability loop, the LE scan and discovery.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CBXLog.D(TAG, "onDestroy");
		unbindService(mServiceConnection);
		unregisterReceiver(mGattUpdateReceiver);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mHandler.removeCallbacksAndMessages(null);
		if (avalableHandler != null) {
			avalableHandler.removeCallbacks(avalableRunnable);
		}
		// The scan is stopped only while the adapter is enabled.
		if (mScanCallback != null && mBluetoothAdapter.isEnabled()) {
			mBluetoothLeScanner.stopScan(mScanCallback);
		}
		mBleService = null;
		isConnected = false;

		// Make sure we're not doing discovery anymore
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}

	}

	/**
	 * Starts a connection through BleService and shows a progress dialog. Replies and service
	 * discovery arrive later through mGattUpdateReceiver.
	 */
	public void live(String address) {

		CBXLog.D(TAG, "live:" + address);

		// Attempt to connect to the device
		mBleService.connect(address);
		progressDialog = ProgressDialog
				.show(this, "", "Connecting...");
		progressDialog.setCanceledOnTouchOutside(true);

		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog, by touch or by openDoor or a board reply, resets
                        // the state only if the link is not connected yet.
                        if (!isConnected) {
                            tv_status.setText(R.string.title_not_connected);
                            resetDefault();
                        }
                    }
                });
	}

	/**
	 * Back asks for confirmation instead of finishing the activity at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitConfirmDlg();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Choosing "yes" cancels notifications, resets the link and finishes after 1200 ms through
	 * MSG_EXIT.
	 */
	private void exitConfirmDlg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getString(R.string.exit_programm))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						nm.cancelAll();

						resetDefault();
						mHandler.sendEmptyMessageDelayed(MSG_EXIT, 1200);
					}
				}).setNegativeButton(getString(R.string.no), null);
		alertDialogBuilder.create().show();
	}

	/**
	 * Sends "40" plus the new password encoded like the check command, for example "123456" as
	 * "40" + "40e201". Nothing is sent when there is no new password, it is empty, or it is not
	 * numeric.
	 */
	private void sendChangePassword() {

		if(selectedGate == null || selectedGate.getPasswordNew() == null){
			return ;
		}
		String selectedGatePasswordNew = selectedGate.getPasswordNew();

		if (selectedGatePasswordNew.equals("")) {

			return;
		}

		String newPasswordHexStr = "";

		try {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SEND;
			msg.arg1 = CMD_CHANGE_PWD;


			// %06x pads to six lowercase hex digits, and the loop reverses the byte order: 123456
			// = 0x01e240 becomes "40e201".
			String hex = String.format("%06x", Integer.parseInt(selectedGate.getPasswordNew()));
			for (int i = 0; i < 3; i++) {
				newPasswordHexStr = hex.substring(i * 2, (i + 1) * 2)
						+ newPasswordHexStr;
			}

			msg.obj = "40" + newPasswordHexStr;
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Does nothing when already verified or when the password dialog is showing. It opens the
	 * dialog when there is no gate or no stored password, and otherwise sends the stored password
	 * as a check command.
	 */
	private void popEditPassword() {

		if (isVerify) {
			return;
		}

		if (dialog != null && dialog.isShowing()) {
			return;
		}

		if (selectedGate == null || selectedGate.getPassword() == null) {
			popEditPasswordDo();
			return ;
		}

		String selectedGatePassword = selectedGate.getPassword();

		if (selectedGatePassword.equals("")) {
			popEditPasswordDo();
			return;
		}

		String passwordHexStr = "";
		try {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SEND;
			msg.arg1 = CMD_CHECK_PWD;

			// Same byte-reversed encoding as sendChangePassword. A non-numeric password throws,
			// the error is printed, and no command is sent.
			String hex = String.format("%06x", Integer.parseInt(selectedGate.getPassword()));
			for (int i = 0; i < 3; i++) {
				passwordHexStr = hex.substring(i * 2, (i + 1) * 2) + passwordHexStr;
			}

			msg.obj = "3F" + passwordHexStr;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Opens the password dialog. On confirm, the returned gate becomes the selection and its
	 * password is sent as a check command.
	 */
	private void popEditPasswordDo() {

		dialog = new DialogPassword(Bluemd.this, selectedGate, passwordInit,
				new CallBackBT() {
					@Override
					public void onSuccess(Object obj) {

						selectedGate = (Gate) obj;

						// A password that is not exactly 6 characters is rejected, and
						// popEditPassword reopens the dialog.
						if (6 != selectedGate.getPassword().length()) {
							Toast.makeText(Bluemd.this,
									"Password is 6 digits!", Toast.LENGTH_SHORT)
									.show();

							popEditPassword();
							return;
						}

						String passwordHexStr = "";
						try {
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_SEND;
							msg.arg1 = CMD_CHECK_PWD;

							String hex = String.format("%06x", Integer.parseInt(selectedGate.getPassword()));
							for (int i = 0; i < 3; i++) {
								passwordHexStr = hex.substring(i * 2,
										(i + 1) * 2) + passwordHexStr;
							}

							msg.obj = "3F" + passwordHexStr;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();

						}
					}

					@Override
					public void onError(String message) {

					}
				});


	}

}
