/*
 * Answers the app's GATT writes from in-memory state. Each write runs answer(), and any reply is
 * posted to the main looper as a notification.
 */
package com.seldelio.easyBlue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth LE relay board (a device, not rebuilt here). It keeps its own state
 * (12 relays, 12 channel modes, a 6-digit password, a temperature) and answers each command that
 * the app writes to its serial characteristic, as the board's protocol says, through
 * Robolectric's Bluetooth shadows.
 */
public class RelayBoard {

	public final String address;
	public final boolean[] relays = new boolean[12];
	/** 0x41 or 0x42 a channel. */
	public final byte[] modes = new byte[12];
	public String password = "123456";
	public boolean asksPassword = true;
	/** The sensor's raw reading in 1/16 degree, sent high byte first. */
	public int temperature = 0x0190;

	private final Handler main = new Handler(Looper.getMainLooper());

	public RelayBoard(String address, String name) {
		this.address = address;
		Arrays.fill(modes, (byte) 0x41);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
	}

	private void onNewGattConnection(final BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(BleService.SERIAL_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
				BleService.SERIAL_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);

		final ShadowBluetoothGatt link = shadowOf(gatt);
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(serial);
		final BluetoothGattCallback app = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] reply = answer(c.getValue());
				if (reply != null) {
					main.post(() -> {
						serial.setValue(reply);
						app.onCharacteristicChanged(gatt, serial, reply);
					});
				}
			}
		});
		main.post(() -> link.notifyConnection(address));
	}

	/** The reply to one command, or null for the commands that get none. */
	synchronized byte[] answer(byte[] command) {
		int code = command[0] & 0xFF;
		switch (code) {
			case 0x3C:
				return new byte[] {(byte) (asksPassword ? 0x01 : 0x00)};
			case 0x3F:
				return new byte[] {(byte) (passwordOf(command) == Integer.parseInt(password) ? 0x01 : 0x00)};
			case 0x40:
				password = String.format("%06d", passwordOf(command));
				return null;
			case 0x41:
			case 0x42:
				modes[command[1]] = (byte) code;
				return null;
			case 0x43:
				return modes.clone();
			case 0x44:
				int low = 0;
				int high = 0;
				for (int i = 0; i < 8; i++) {
					low |= relays[i] ? 1 << i : 0;
				}
				for (int i = 0; i < 4; i++) {
					high |= relays[8 + i] ? 1 << i : 0;
				}
				return new byte[] {(byte) low, (byte) high, (byte) (temperature >> 8), (byte) temperature};
			case 0x65:
			case 0x66:
				// Only relays 0 and 1 can be switched in this stub. The other ten always read as
				// off in the 0x44 status.
				relays[code - 0x65] = true;
				return null;
			case 0x6F:
			case 0x70:
				relays[code - 0x6F] = false;
				return null;
			default:
				return null;
		}
	}

	/** Three bytes, least significant first. */
	private static int passwordOf(byte[] command) {
		return (command[1] & 0xFF) | (command[2] & 0xFF) << 8 | (command[3] & 0xFF) << 16;
	}
}
