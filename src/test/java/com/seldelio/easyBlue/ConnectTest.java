/*
 * Drives the app through connecting to the board and checks what it shows and stores. A right
 * saved password verifies and fills the status, and a refused one is erased and asked again. A
 * board that asks no password still ends verified. The relay bits and the temperature text, in
 * both units and when the reading is zero, must match the board.
 */
package com.seldelio.easyBlue;

import android.app.Dialog;

import com.seldelio.intercomClientOpenDoor.util.SPUtil;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConnectTest extends AppTest {

	@Test
	public void storedPasswordConnectsAndPollsStatus() {
		board.modes[0] = 0x42;
		startConnected("123456");

		assertTrue(Bluemd.isVerify);
		assertEquals("connected to Home", text(R.id.tvHeader));
		// The board's mode byte ends up as two saved preferences, mode1 and mode2.
		assertEquals(1, SPUtil.getInt(activity, "mode1"));
		assertEquals(0, SPUtil.getInt(activity, "mode2"));
		assertEquals("25.00℃", text(R.id.btnTemp));

		// Status polling must not outlive the screen, as on a rotation.
		controller.pause().stop().destroy();
		idle(1000);
	}

	@Test
	public void refusedPasswordIsClearedAndAskedAgain() {
		startConnected("111111");

		assertFalse(Bluemd.isVerify);
		// A refused password is kept as empty text, not removed.
		assertEquals("", LocalData.getBluetoothObject(ADDRESS).getPassword());
		Dialog ask = dialog();
		assertTrue(ask instanceof DialogPassword);
		type(ask, R.id.etPassword, "123456");
		click(ask, R.id.btnConfirlm);
		idle(1000);

		assertTrue(Bluemd.isVerify);
		assertEquals("123456", LocalData.getBluetoothObject(ADDRESS).getPassword());
	}

	@Test
	public void boardWithoutPasswordIsVerifiedOnItsType() {
		board.asksPassword = false;
		board.password = "000000";
		startConnected(null);
		// The first dialog is dismissed without input, and verification still follows.
		dialog().dismiss();
		idle(2000);

		assertTrue(Bluemd.isVerify);
		assertEquals("25.00℃", text(R.id.btnTemp));
	}

	@Test
	public void statusBitsAndTemperature() throws Exception {
		board.relays[0] = true;
		board.relays[5] = true;
		board.relays[9] = true;
		board.temperature = 0xFFE0;
		startConnected("123456");

		java.lang.reflect.Field field = Bluemd.class.getDeclaredField("statusOn");
		field.setAccessible(true);
		boolean[] statusOn = (boolean[]) field.get(activity);
		boolean[] expected = new boolean[12];
		expected[0] = expected[5] = expected[9] = true;
		assertArrayEquals(expected, statusOn);
		assertEquals("-2.00℃", text(R.id.btnTemp));

		activity.findViewById(R.id.btnTemp).setTag("1");
		idle(1000);
		// -2.00℃ × 9/5 + 32 = 28.40℉; a tag of "1" on the button switches to Fahrenheit on the
		// next refresh.
		assertEquals("28.40℉", text(R.id.btnTemp));

		board.temperature = 0;
		idle(1000);
		// A zero reading shows as NC rather than a temperature.
		assertEquals("NC", text(R.id.btnTemp));
	}
}
