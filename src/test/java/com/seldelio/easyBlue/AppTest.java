package com.seldelio.easyBlue;

import Models.Gate;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as AndroidHost starts it, with one stand-in relay board in reach.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	RelayBoard board;
	ActivityController<Bluemd> controller;
	Bluemd activity;

	@Before
	public void setUpBoard() {
		// isVerify is static, so it is reset here; otherwise a verified state would leak from an
		// earlier test.
		Bluemd.isVerify = false;
		board = new RelayBoard(ADDRESS, "Relay board");
		// LocalData must be pointed at this test's preferences before the app starts or a gate is
		// saved.
		LocalData.SetSP(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	Bluemd start() {
		controller = AndroidHost.start();
		activity = controller.get();
		// Runs the start-up posts before the test inspects the screen.
		idle(100);
		return activity;
	}

	static Gate saveGate(String name, String address, String password) {
		Gate gate = new Gate();
		gate.setName(name);
		gate.setBtAddress(address);
		gate.setPassword(password);
		LocalData.addBluetoothObject(gate);
		return gate;
	}

	/** Runs the main looper for the given time, in small steps as a phone would. */
	static void idle(long millis) {
		// 50 ms steps let delayed posts that schedule further posts chain as they would on a
		// phone. Every step is a full 50 ms, so 120 runs three steps, 150 ms.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** A BLE scan result for the address, as the phone's scanner reports it. */
	static void seen(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The signal strength of -50 and the timestamp of 0 are arbitrary. Callback type 1 is
		// CALLBACK_TYPE_ALL_MATCHES.
		ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, -50, 0);
		// Every registered scan callback hears it; with none registered, nothing happens.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(1, result);
		}
	}

	/** The add button, then the device list answering with the address. */
	void pick(String address) {
		activity.findViewById(R.id.btnSet).performClick();
		// Throws if the add button started no activity for a result.
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent()
				.putExtra(DeviceListActivity.DEVICE_ADDRESS, address)
				.putExtra(Bluemd.DEVICE_NAME, "Relay board"));
	}

	/** Starts the app with the gate saved, seen and picked, and lets it connect. */
	void startConnected(String password) {
		saveGate("Home", ADDRESS, password);
		start();
		seen(ADDRESS);
		pick(ADDRESS);
		// Looper time for the connection and verification to settle.
		idle(3000);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The row on screen. */
	View row(int position) {
		// A short idle lets the list lay out first; getChildAt gives null past the rows on screen.
		idle(50);
		return ((ListView) activity.findViewById(R.id.main_panels_listview)).getChildAt(position);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Setting the text fires the field's text watchers, as typing would.
	 */
	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Enter pressed and released in the field. */
	static void enter(View field) {
		// Both key events are sent, since a listener may act on either.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle(100);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(100);
	}
}
