/*
 * Checks the door buttons and the door sound. A tap on a gate row connects and switches a relay on
 * with the door-open notice shown. A few seconds later the relay is off, the notice is hidden and
 * the process is asked to exit with status 1. The sound is picked by locale, with France getting
 * the English one.
 */
package com.seldelio.easyBlue;

import android.view.View;

import org.junit.After;
import org.junit.Test;

import java.security.Permission;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DoorTest extends AppTest {

	/** closeApp ends the process by design; this keeps the test's JVM alive and records it. */
	static class NoExit extends SecurityManager {
		/**
		 * -1 means no exit was attempted; checkExit stores the requested status.
		 */
		volatile int status = -1;

		/**
		 * Allows every other permission, so only exit calls are stopped.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing makes System.exit fail in the calling thread instead of ending the JVM.
			throw new SecurityException("exit " + status);
		}
	}

	final NoExit noExit = new NoExit();

	@After
	public void allowExit() {
		// Removed after each test so later tests and the runner can exit normally.
		System.setSecurityManager(null);
	}

	/** Waits, in real time, for the door thread to close the relay. */
	void awaitClosed(int relay) throws InterruptedException {
		// Gives up after 100 rounds of 100 ms, about ten seconds; each round also idles the looper
		// so the screen can update.
		for (int i = 0; i < 100 && board.relays[relay]; i++) {
			Thread.sleep(100);
			idle(100);
		}
		idle(100);
	}

	@Test
	public void doorsOpenForFiveSecondsThenTheAppCloses() throws Exception {
		System.setSecurityManager(noExit);
		saveGate("Home", ADDRESS, "123456");
		start();
		seen(ADDRESS);

		row(0).findViewById(R.id.panel_row_open_btn1).performClick();
		idle(3000);
		assertTrue(Bluemd.isVerify);
		assertTrue(board.relays[0]);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvDoorOpen).getVisibility());
		awaitClosed(0);
		assertFalse(board.relays[0]);
		assertEquals(View.GONE, activity.findViewById(R.id.tvDoorOpen).getVisibility());
		assertEquals(1, noExit.status);
		assertEquals(R.raw.door_open_en, shadowOf(RingPlayerDoor.mp).getSourceResId());

		// Reset so the second exit is seen on its own.
		noExit.status = -1;
		row(0).findViewById(R.id.panel_row_open_btn2).performClick();
		idle(1000);
		assertTrue(board.relays[1]);
		assertFalse(board.relays[0]);
		awaitClosed(1);
		assertFalse(board.relays[1]);
		assertEquals(View.GONE, activity.findViewById(R.id.tvDoorOpen).getVisibility());
		assertEquals(1, noExit.status);
	}

	@Test
	public void theDoorSoundFollowsTheCountry() throws Exception {
		start();
		String[][] countries = {{"iw", "IL"}, {"ru", "RU"}, {"fr", "FR"}};
		int[] sounds = {R.raw.door_open_heb, R.raw.door_open_ru, R.raw.door_open_en};
		Locale before = Locale.getDefault();
		try {
			for (int i = 0; i < sounds.length; i++) {
				Locale.setDefault(new Locale(countries[i][0], countries[i][1]));
				// Reset to null so the loop below can tell when StartOpenDoor has set it anew; the
				// loop allows about two seconds.
				RingPlayerDoor.mp = null;
				RingPlayerDoor.StartOpenDoor(activity);
				for (int wait = 0; wait < 100 && RingPlayerDoor.mp == null; wait++) {
					Thread.sleep(20);
				}
				assertEquals(sounds[i], shadowOf(RingPlayerDoor.mp).getSourceResId());
			}
		} finally {
			Locale.setDefault(before);
		}
	}
}
