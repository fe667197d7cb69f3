/*
 * Drives the main screen under Robolectric. Most tests first set saved gates or device conditions
 * through helpers inherited from AppTest, then start the activity and check the widgets and
 * dialogs it shows. The cases are a list with gates not yet seen, an empty list, missing
 * Bluetooth, and GPS turned off and then back on.
 */
package com.seldelio.easyBlue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

	@Test
	public void listsSavedGatesGreyedUntilSeen() {
		// Gates are saved before start() so the list is built from them on creation. The second
		// gate has a null third argument.
		saveGate("Home", ADDRESS, "123456");
		saveGate("Office", "66:77:88:99:AA:BB", null);
		start();

		ListView list = (ListView) activity.findViewById(R.id.main_panels_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The list keeps the order the gates were saved in: Home at row 0, Office at row 1.
		assertEquals("Office", ((TextView) row(1).findViewById(R.id.panel_row_name_tv)).getText().toString());
		// No board has been seen since start, so the first row shows its not-available overlay.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.gate_not_avalable_rel).getVisibility());
		// Once at least one gate exists, the big add button is hidden. Compare
		// noGateShowsTheBigAddButton, where it is visible.
		assertEquals(View.GONE, activity.findViewById(R.id.btnSetBig).getVisibility());
		assertEquals("not connected", text(R.id.tvHeader));
	}

	@Test
	public void noGateShowsTheBigAddButton() {
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSetBig).getVisibility());
		assertEquals(0, ((ListView) activity.findViewById(R.id.main_panels_listview)).getAdapter().getCount());
	}

	@Test
	public void noBluetoothShowsItsDialogThenCloses() {
		// This is set before setup() so that the activity already finds Bluetooth unsupported
		// while it is being created.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<Bluemd> noBluetooth = Robolectric.buildActivity(Bluemd.class).setup();
		String noBt = RuntimeEnvironment.getApplication().getString(R.string.alert_dialog_no_bt);
		AlertDialog shown = null;
		// Several dialogs may have been shown. The no-Bluetooth one is picked by its message text,
		// and the last match wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && noBt.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
				shown = (AlertDialog) dialog;
			}
		}
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish is checked only after idle(1300), which lets delayed work from the click run
		// first.
		idle(1300);
		assertTrue(noBluetooth.get().isFinishing());
		// This controller is local rather than the shared one, so the test tears it down itself.
		noBluetooth.pause().stop().destroy();
	}

	@Test
	public void gpsOffShowsItsDialogUntilTurnedOn() {
		start();
		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The pause/resume cycle is what makes the activity re-check the GPS provider after it has
		// been switched off.
		controller.pause().resume();
		Dialog gps = dialog();
		assertTrue(gps.isShowing());
		assertEquals("You must enable GPS in order to use Go app", shadowOf((AlertDialog) gps).getMessage().toString());

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller.pause().resume();
		// The same dialog object is checked again, so turning GPS back on must dismiss it rather
		// than show a new one.
		assertFalse(gps.isShowing());
	}
}
