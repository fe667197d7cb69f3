/*
 * Keeps one GATT connection to a BLE board, held in mBluetoothGatt. initialize must run first to
 * get the adapter; connect then replaces any earlier connection. Once connected, the callback
 * discovers services and enables notifications on the serial characteristic, and it broadcasts
 * each step with the device attached. WriteString and disconnect both act on the current
 * connection.
 */
package com.seldelio.easyBlue;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.seldelio.intercomClientOpenDoor.util.CBXLog;

import java.util.UUID;

/**
 * The BLE link to the relay board: its serial characteristic carries the hex commands out and the
 * board's replies back, which are broadcast to the screens.
 */
public class BleService extends Service {

	private static final String TAG = "BleService";

	public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard client characteristic configuration descriptor; writing the enable value to it
	 * makes the board send notifications.
	 */
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String ACTION_GATT_CONNECTED = "com.tinysine.tosrblue.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.tinysine.tosrblue.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.tinysine.tosrblue.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String ACTION_DATA_AVAILABLE = "com.tinysine.tosrblue.ACTION_DATA_AVAILABLE";
	private static final String EXTRA_DATA = "com.tinysine.tosrblue.EXTRA_DATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	public BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must succeed before connect, which returns false while the adapter is still null, as it is
	 * on a device without Bluetooth.
	 */
	public boolean initialize() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// Closing the previous connection first keeps one GATT client per service.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false asks for a direct attempt; the outcome arrives later in mGattCallback,
		// so true only means the attempt started.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Writes the bytes that the hex string spells, e.g. "3F010000" gives 3F 01 00 00.
	 */
	public void WriteString(String hex) {
		BluetoothGattCharacteristic characteristic = serialCharacteristic(mBluetoothGatt);
		if (characteristic == null) {
			CBXLog.E(TAG, "no serial link for " + hex);
			return;
		}
		// Two hex digits make one byte; with an odd length the last digit is not sent, and a
		// non-hex pair makes parseInt throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		characteristic.setValue(bytes);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	private static BluetoothGattCharacteristic serialCharacteristic(BluetoothGatt gatt) {
		// Null when not connected or when the board lacks the serial service or characteristic.
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERIAL_SERVICE);
		return service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
	}

	private void broadcast(String action, BluetoothGatt gatt, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(ACTION_GATT_CONNECTED, gatt, null);
				// The serial characteristic can be looked up only after discovery, whose result
				// comes to onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(ACTION_GATT_DISCONNECTED, gatt, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic characteristic = serialCharacteristic(gatt);
			if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
				CBXLog.E(TAG, "no serial service, status " + status);
				return;
			}
			// The local enable alone does not make the board send; the descriptor write below
			// turns notifications on at the remote side.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			broadcast(ACTION_GATT_SERVICES_DISCOVERED, gatt, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Replies go out as raw bytes, unparsed.
			broadcast(ACTION_DATA_AVAILABLE, gatt, characteristic.getValue());
		}
	};
}
