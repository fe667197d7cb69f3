/*
 * A started service that takes a crash report from the "errorReport" extra and handles it in three
 * steps. It writes the report to a timestamped text file under external storage, opens an email
 * chooser with the report as the body, and passes it to SendMail. Each step sits in its own try
 * block, so a failure in one still lets the next run. The service then stops itself for that start
 * request.
 */
package com.seldelio.easyBlue;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SendMailService extends Service {

	@Override
	public void onDestroy() {
		Log.d("crashtag","crashTest SendMail Done onDestroy ");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("crashtag","crashTest SendMailService onStartCommand  ");
		// A restart after a kill brings no intent and so no report.
		if (intent == null) {
			stopSelf(startId);
			return Service.START_NOT_STICKY;
		}
		String errorReport = intent.getStringExtra("errorReport").toString();

		// The time is formatted with dashes because it becomes the file name; two reports in the
		// same second share a name, and the later one overwrites the earlier.
		String name = getNowDateByFormatStatic("yyyy-MM-dd HH-mm-ss");

		Log.e("CRASH_QB", "crashTesttt  onStartCommand writeToFile ");
		try {
			writeToFile(errorReport,name);
		}
		catch (Exception e){
			Log.e("crashtag","crashTest writeToFile error   ",e);
		}

		try {
			SendMailLocal(errorReport);
		}
		catch (Exception e){
			Log.e("crashtag","crashTest writeToFile error   ",e);
		}

		try {
			SendMail(errorReport);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// stopSelf(startId) stops the service only if no newer start request has arrived.
		stopSelf(startId);
		// START_STICKY asks the system to restart the service if it is killed before it stops.
		return Service.START_STICKY;
	}

	public void SendMailLocal(String SystemInfo) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash.logs@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Sample app crash");
		// A service has no task of its own, so both the send intent and the chooser that is
		// actually launched carry FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_TEXT, SystemInfo);

		try {
			startActivity(Intent.createChooser(i, "Send crash logs").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void SendMail(String SystemInfo) {
		// Uses the one-argument overload, so no listener is told the outcome.
		SendMail.sendMail(SystemInfo);
	}

	private void writeToFile(String data, String name) {
		try {
			String fileName = name +".txt";
			// The folder sits under the external storage root; if mkdirs fails only a log entry is
			// written, and the file creation that follows then throws into the outer catch.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sample app crash/";

			File dir = new File(path);
			if(!dir.exists()) {
				boolean result =dir.mkdirs();
				if(!result){
					Log.e("ALERT","could not create the directories");
				}
			}
			File file = new File(dir,fileName);
			if(!file.exists())
				file.createNewFile();


			// Opening without append replaces any earlier contents; the stream is closed even if
			// write throws.
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				fOut.write(data.getBytes());
			}
			Log.e("Error","writeToFile done! ");
		}catch (Exception e){
			Log.e("Error","writeToFile Error! ",e);
		}
	}


	/**
	 * Returning null means the service cannot be bound and is used only through start requests.
	 */
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}


	private void messageBox(String pstrTitle, String pstrMessage) {
		Log.d("EXCEPTION: " + pstrTitle, pstrMessage);
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(pstrTitle);
		myAlertDialog.setMessage(pstrMessage);
		myAlertDialog.setCancelable(false);
		myAlertDialog.setNeutralButton("OK", null);
		myAlertDialog.show();
	}

	/**
	 * Formats the current time with the given pattern in the default time zone, building a new
	 * formatter on each call.
	 */
	public static String getNowDateByFormatStatic(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		String dateTime = sdf.format(calendar.getTime());
		return dateTime;
	}

}
