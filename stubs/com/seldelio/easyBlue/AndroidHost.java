package com.seldelio.easyBlue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewConfiguration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone that hosts the app (Android's part, under Robolectric): Bluetooth,
 * location and sound on, the permissions granted, the real BleService bound as Android binds it,
 * then the launcher activity Bluemd created and shown.
 */
public class AndroidHost {

	public static ActivityController<Bluemd> start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A current phone: no menu key, so the options menu opens from the action bar.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// The phone plays every sound it is given, for 1.2 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));

		BleService bleService = Robolectric.setupService(BleService.class);
		Intent bleIntent = new Intent(app, BleService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bleIntent,
				new ComponentName(app, BleService.class), bleService.onBind(bleIntent));
		return Robolectric.buildActivity(Bluemd.class).setup();
	}
}
