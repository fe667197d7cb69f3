/*
 * Lets the user pick a Bluetooth device. Bonded devices are listed at once, then discovery runs
 * and each ACTION_FOUND broadcast adds its device. The device list and the adapter's text rows are
 * filled together, so a row's position indexes its device. A tap stops discovery and returns
 * RESULT_OK with the address and name.
 */
package com.seldelio.easyBlue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the bonded devices and those that discovery finds; a tap returns the device's address
 * and name to the caller.
 */
public class DeviceListActivity extends Activity {

	public static final String DEVICE_ADDRESS = "device_address";

	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> devicesAdapter;
	private BluetoothAdapter mBluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set up front so leaving without a tap reports cancel to the caller.
		setResult(Activity.RESULT_CANCELED);

		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView deviceList = (ListView) findViewById(R.id.device_list);
		deviceList.setAdapter(devicesAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBluetoothAdapter.cancelDiscovery();
				BluetoothDevice device = devices.get(position);
				Intent intent = new Intent();
				intent.putExtra(DEVICE_ADDRESS, device.getAddress());
				intent.putExtra(Bluemd.DEVICE_NAME, device.getName());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// Registered before discovery starts so no found device is missed; onDestroy unregisters
		// it.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				addDevice(device);
			}
		}
		// A discovery already running is cancelled and restarted, so this screen gets a fresh
		// pass.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// Duplicates are skipped through BluetoothDevice equality, which compares addresses, so a
		// bonded device found again by discovery shows once.
		if (device == null || devices.contains(device)) {
			return;
		}
		devices.add(device);
		devicesAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};
}
