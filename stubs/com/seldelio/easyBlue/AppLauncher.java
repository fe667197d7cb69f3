/*
 * Prints the main screen as text after one board is attached. Each gate line ends with fixed
 * "[Door 1] [Door 2]" text that is not read from the row.
 */
package com.seldelio.easyBlue;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: attaches a stand-in relay board, starts Bluemd as Android
 * does and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		new RelayBoard("00:11:22:33:44:55", "Relay board");
		Bluemd activity = AndroidHost.start().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle() + " ==");
		System.out.println("header: " + ((TextView) activity.findViewById(R.id.tvHeader)).getText());
		System.out.println("temperature: " + ((TextView) activity.findViewById(R.id.btnTemp)).getText());
		ListView gates = (ListView) activity.findViewById(R.id.main_panels_listview);
		for (int i = 0; i < gates.getAdapter().getCount(); i++) {
			View row = gates.getAdapter().getView(i, null, gates);
			boolean seen = row.findViewById(R.id.gate_not_avalable_rel).getVisibility() != View.VISIBLE;
			System.out.println("gate: " + ((TextView) row.findViewById(R.id.panel_row_name_tv)).getText()
					+ (seen ? "" : " (not seen)") + "  [Door 1] [Door 2]");
		}
		if (activity.findViewById(R.id.btnSetBig).getVisibility() == View.VISIBLE) {
			System.out.println("no gate saved: [Add gate]");
		}
	}
}
