/*
 * Exercises the gate list on the main screen. It covers adding a gate through DeviceListActivity,
 * the MAX_GATES cap, renaming and two-tap deletion, and changing the board's password. It also
 * covers DialogPassword's two modes, greying of gates not seen lately, and the menu and back key
 * asking before exit.
 */
package com.seldelio.easyBlue;

import Interfaces.CallBackBT;

import Models.Gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GateListTest extends AppTest {

	static final String OTHER = "66:77:88:99:AA:BB";

	@Test
	public void addGateFromTheDeviceList() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bonding the board's address makes the device list show it before discovery finds
		// anything.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
		start();
		activity.findViewById(R.id.btnSetBig).performClick();
		Intent listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The list is built from the very intent the main screen started, so its result can be
		// handed back to it.
		DeviceListActivity deviceList = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
		deviceList.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(OTHER)));
		idle(100);
		ListView devices = (ListView) deviceList.findViewById(R.id.device_list);
		assertEquals(2, devices.getAdapter().getCount());
		// Row 0 is the bonded board, added before the found device, so the pick returns its
		// address.
		devices.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(deviceList).getResultCode());
		Intent picked = shadowOf(deviceList).getResultIntent();
		assertEquals("Relay board", picked.getStringExtra(Bluemd.DEVICE_NAME));
		shadowOf(activity).receiveResult(listIntent, Activity.RESULT_OK, picked);

		Dialog name = dialog();
		type(name, R.id.etName, "H");
		// A one-letter name is refused: the dialog stays up and nothing is saved.
		click(name, R.id.btnConfirlm);
		assertTrue(name.isShowing());
		assertTrue(LocalData.getBluetoothObjects().isEmpty());
		type(name, R.id.etName, "Home");
		click(name, R.id.btnConfirlm);
		assertEquals("Home", LocalData.getBluetoothObject(ADDRESS).getName());
		assertEquals(View.GONE, activity.findViewById(R.id.btnSetBig).getVisibility());

		idle(1000);
		Dialog password = dialog();
		type(password, R.id.etPassword, "123456");
		click(password, R.id.btnConfirlm);
		idle(1000);
		assertTrue(Bluemd.isVerify);
		assertEquals("connected to Home", text(R.id.tvHeader));
	}

	@Test
	public void aFifthGateIsRefused() {
		// Fills the list to MAX_GATES with other addresses, so picking the board would add one
		// gate too many.
		for (int i = 1; i <= Bluemd.MAX_GATES; i++) {
			saveGate("Gate " + i, "00:00:00:00:00:0" + i, "123456");
		}
		start();
		pick(ADDRESS);
		// The count stays at the cap, and an alert with the max_gates text explains the refusal.
		assertEquals(Bluemd.MAX_GATES, LocalData.getBluetoothObjects().size());
		assertEquals(activity.getString(R.string.max_gates),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void renameThenDeleteOnTheSecondTap() {
		saveGate("Home", ADDRESS, "123456");
		start();
		row(0).performLongClick();
		Dialog name = dialog();
		type(name, R.id.etName, "Garage");
		int toasts = ShadowToast.shownToastCount();
		// Enter in the name field saves the rename without the confirm button and shows one toast.
		enter(name.findViewById(R.id.etName));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Garage", LocalData.getBluetoothObject(ADDRESS).getName());

		row(0).performLongClick();
		Dialog edit = dialog();
		// The first tap only turns the button into the delete_bt_confirm prompt; the gate survives
		// until the second tap.
		click(edit, R.id.deleteBtn);
		assertEquals(activity.getString(R.string.delete_bt_confirm),
				((Button) edit.findViewById(R.id.deleteBtn)).getText().toString());
		assertNotNull(LocalData.getBluetoothObject(ADDRESS));
		click(edit, R.id.deleteBtn);
		assertNull(LocalData.getBluetoothObject(ADDRESS));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSetBig).getVisibility());
	}

	@Test
	public void changePasswordOnTheBoard() {
		startConnected("123456");
		row(0).performLongClick();
		// change_password_btn opens a password dialog with the new-password fields shown.
		click(dialog(), R.id.change_password_btn);
		Dialog password = dialog();
		assertEquals(View.VISIBLE, password.findViewById(R.id.confirm_lin).getVisibility());
		type(password, R.id.etPassword, "123456");
		type(password, R.id.etPasswordNew, "654321");
		type(password, R.id.etPasswordNewConfirm, "654321");
		click(password, R.id.btnConfirlm);
		idle(1000);

		assertEquals("654321", board.password);
		assertEquals("654321", LocalData.getBluetoothObject(ADDRESS).getPassword());
	}

	@Test
	public void passwordDialogChecksInBothModes() {
		start();
		final Gate[] answered = new Gate[1];
		final int[] answers = {0};
		CallBackBT callBack = new CallBackBT() {
			@Override
			public void onSuccess(Object obj) {
				answered[0] = (Gate) obj;
				answers[0]++;
			}

			@Override
			public void onError(String message) {
			}
		};
		// true opens set mode, with new-password and confirm fields; each refused row below keeps
		// the dialog up and names its reason in a toast.
		DialogPassword set = new DialogPassword(activity, new Gate(), true, callBack);
		// Rows are old, new and confirm: a 5-digit old password, a 5-digit new one, and a confirm
		// differing in its last digit.
		String[][] refused = {{"12345", "", ""}, {"123456", "65432", "65432"}, {"123456", "654321", "654322"}};
		String[] toasts = {"password_short", "password_short", "password_wrong_confirm"};
		for (int i = 0; i < refused.length; i++) {
			type(set, R.id.etPassword, refused[i][0]);
			type(set, R.id.etPasswordNew, refused[i][1]);
			type(set, R.id.etPasswordNewConfirm, refused[i][2]);
			click(set, R.id.btnConfirlm);
			assertTrue(set.isShowing());
			assertEquals(activity.getString(activity.getResources().getIdentifier(toasts[i], "string",
					activity.getPackageName())), ShadowToast.getTextOfLatestToast());
		}
		// Empty new and confirm fields are accepted, leaving passwordNew as empty text.
		type(set, R.id.etPasswordNew, "");
		type(set, R.id.etPasswordNewConfirm, "");
		click(set, R.id.btnConfirlm);
		assertFalse(set.isShowing());
		assertEquals("", answered[0].getPasswordNew());

		// false is ask mode, which hides confirm_lin and checks only the current password.
		DialogPassword ask = new DialogPassword(activity, new Gate(), false, callBack);
		assertEquals(View.GONE, ask.findViewById(R.id.confirm_lin).getVisibility());
		type(ask, R.id.etPassword, "12345");
		click(ask, R.id.btnConfirlm);
		assertTrue(ask.isShowing());
		type(ask, R.id.etPassword, "246810");
		// Enter also confirms, and in ask mode the typed password comes back in passwordNew.
		enter(ask.findViewById(R.id.etPassword));
		assertEquals("246810", answered[0].getPasswordNew());
		assertEquals(2, answers[0]);
	}

	@Test
	public void gatesNotSeenForFiveSecondsAreGreyedButTheConnectedOneStays() throws Exception {
		saveGate("Office", OTHER, null);
		startConnected("123456");
		// A found broadcast for the second gate marks it seen, so both rows start ungreyed.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER)));
		idle(100);
		assertEquals(View.GONE, row(0).findViewById(R.id.gate_not_avalable_rel).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.gate_not_avalable_rel).getVisibility());

		// Waits over five seconds both in real time and in looper time before the rows are checked
		// again.
		Thread.sleep(5200);
		idle(5000);
		// Row 0 is Office, now greyed over its full height; row 1, the connected Home, stays
		// ungreyed.
		View greyed = row(0).findViewById(R.id.gate_not_avalable_rel);
		assertEquals(View.VISIBLE, greyed.getVisibility());
		assertTrue(greyed.getHeight() > 0);
		assertEquals(row(0).getHeight(), greyed.getHeight());
		assertEquals(View.GONE, row(1).findViewById(R.id.gate_not_avalable_rel).getVisibility());
	}

	@Test
	public void menuAndBackAskBeforeExit() throws Exception {
		start();
		// btnSet2 opens the overflow menu, checked on the action bar's decor_content_parent view
		// through reflection.
		activity.findViewById(R.id.btnSet2).performClick();
		idle(100);
		View decor = activity.getWindow().getDecorView();
		Object bar = decor.findViewById(Resources.getSystem().getIdentifier("decor_content_parent", "id", "android"));
		assertTrue((Boolean) bar.getClass().getMethod("isOverflowMenuShowing").invoke(bar));
		shadowOf(activity).clickMenuItem(R.id.connect);
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A negative answer to the back-key question keeps the activity; a positive answer to the
		// exit item's question finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(1500);
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1500);
		assertTrue(activity.isFinishing());
	}
}
