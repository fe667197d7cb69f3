/*
 * Tests the mode screen, which is opened from the main screen's mode menu item, against the state
 * held in board. Each test connects with a password, then builds ModeActivity from the intent the
 * menu click started. It checks that relay names come from saved preferences, or fall back to
 * RelayN, and that ticking a channel's box sets that channel to 0x42 on the board while unticking
 * sets 0x41. The first test also checks that a renamed relay and changed modes survive closing and
 * reopening the screen.
 */
package com.seldelio.easyBlue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.seldelio.intercomClientOpenDoor.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ModeActivityTest extends AppTest {

	/**
	 * Needs a started main activity. It clicks the mode item, builds ModeActivity from the intent
	 * that click started, and idles 100 ms so the new screen's scheduled work can run.
	 */
	ActivityController<ModeActivity> openModes() {
		shadowOf(activity).clickMenuItem(R.id.mode);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<ModeActivity> modes = Robolectric.buildActivity(ModeActivity.class, intent).setup();
		idle(100);
		return modes;
	}

	/**
	 * Names live on the nameView page and mode boxes on the modeView page, the two pages of the
	 * pager.
	 */
	static String name(ModeActivity modes, int id) {
		return ((EditText) modes.nameView.findViewById(id)).getText().toString();
	}

	static CheckBox mode(ModeActivity modes, int id) {
		return (CheckBox) modes.modeView.findViewById(id);
	}

	@Test
	public void namesAndModesAreShownSentAndSaved() {
		// Set before connecting, so channel 3 (index 2) reads as ticked when the screen loads its
		// modes.
		board.modes[2] = 0x42;
		startConnected("123456");
		// Saved under key name2 after connecting but before the screen opens, so relay 2's field
		// shows it.
		SPUtil.save(activity, "name2", "Garage");
		ActivityController<ModeActivity> controller = openModes();
		ModeActivity modes = controller.get();

		ViewPager pager = (ViewPager) modes.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// Both pages exist at once: names and modes.
		assertEquals(2, pager.getChildCount());
		assertEquals("Relay1", name(modes, R.id.rl_1));
		assertEquals("Garage", name(modes, R.id.rl_2));
		assertTrue(mode(modes, R.id.cb_mode_03).isChecked());
		assertFalse(mode(modes, R.id.cb_mode_01).isChecked());

		mode(modes, R.id.cb_mode_01).setChecked(true);
		mode(modes, R.id.cb_mode_03).setChecked(false);
		// Each box writes to the board as soon as it changes, with no need to press back. Ticking
		// box 1 sets index 0 to 0x42, and unticking box 3 sets index 2 to 0x41.
		assertEquals(0x42, board.modes[0]);
		assertEquals(0x41, board.modes[2]);

		((EditText) modes.nameView.findViewById(R.id.rl_1)).setText("Front");
		// Back finishes the screen. The reopened screen below shows that the new name Front was
		// saved by then.
		modes.findViewById(R.id.btn_back).performClick();
		assertTrue(modes.isFinishing());
		controller.pause().stop().destroy();

		// Reopened from the still-running main screen, so the modes come back from the board:
		// channel 1 is now ticked and channel 3 is not.
		ModeActivity again = openModes().get();
		assertEquals("Front", name(again, R.id.rl_1));
		assertTrue(mode(again, R.id.cb_mode_01).isChecked());
		assertFalse(mode(again, R.id.cb_mode_03).isChecked());
	}

	@Test
	public void blankNamesFallBackAndEveryChannelSendsItsMode() {
		startConnected("123456");
		// An empty saved name falls back to the default, Relay12.
		SPUtil.save(activity, "name12", "");
		ModeActivity modes = openModes().get();
		assertEquals("Relay12", name(modes, R.id.rl_12));

		int[] boxes = {R.id.cb_mode_01, R.id.cb_mode_02, R.id.cb_mode_03, R.id.cb_mode_04, R.id.cb_mode_05,
				R.id.cb_mode_06, R.id.cb_mode_07, R.id.cb_mode_08, R.id.cb_mode_09, R.id.cb_mode_10,
				R.id.cb_mode_11, R.id.cb_mode_12};
		// Box i+1 maps to board index i: ticking sets 0x42 and unticking sets 0x41. The failure
		// message names the channel counting from 1.
		for (int i = 0; i < boxes.length; i++) {
			mode(modes, boxes[i]).setChecked(true);
			assertEquals("channel " + (i + 1), 0x42, board.modes[i]);
			mode(modes, boxes[i]).setChecked(false);
			assertEquals("channel " + (i + 1), 0x41, board.modes[i]);
		}
	}
}
