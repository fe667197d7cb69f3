package com.seldelio.easyBlue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.seldelio.easyBlue.command.ATCommandOutput;
import com.seldelio.easyBlue.config.ATConfig;

import java.util.ArrayList;

/**
 * The AT commands that the user has chosen.
 */
public class ATConfigActivity extends Activity {

	/**
	 * The ATConfig commands whose preference, keyed by the command's label, is on; a command
	 * never set is on.
	 */
	public static ArrayList<ATCommandOutput> getObdCommands(SharedPreferences preferences) {
		ArrayList<ATCommandOutput> chosen = new ArrayList<ATCommandOutput>();
		for (ATCommandOutput cmd : ATConfig.getCommands()) {
			// A missing preference counts as on, so a new command starts chosen. Two commands with
			// one label share a switch.
			if (preferences.getBoolean(cmd.getLabel(), true)) {
				chosen.add(cmd);
			}
		}
		return chosen;
	}
}
