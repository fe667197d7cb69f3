/*
 * Reports a text result through an optional listener. An empty report calls onSendError at once on
 * the caller's thread, and any other report starts a worker thread that logs and calls
 * onSendSuccess. getDateFull formats the current time.
 */
package com.seldelio.easyBlue;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SendMail {

	public static void sendMail(String provisionReport) {
		sendMail(provisionReport,null);
	}

	public static void sendMail(String provisionReport , final SendEmailListener sendEmailListener) {
		// Returns before any thread is created, so an error callback comes back synchronously.
		if(provisionReport.equals("")){
			if(sendEmailListener != null) sendEmailListener.onSendError();
			return;
		}
		Log.d("crashtag","crashTest SendMailService SendMail start ");
		// onSendSuccess runs on this worker thread, not on the caller's thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				Log.d("crashtag","crashTest SendMail Done ");
				if(sendEmailListener != null) sendEmailListener.onSendSuccess();
			}
		};
		t.start();
	}


	public static String getDateFull() {
		// Day-month-year with 24-hour time in the default time zone; a new formatter is built on
		// each call.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Calendar calendar = Calendar.getInstance();                                                     //Make calendar get instance ( current time )
		calendar.setTimeInMillis(System.currentTimeMillis() );
		String dateTime = sdf.format(calendar.getTime());
		return dateTime;
	}


	public interface SendEmailListener{
		void onSendSuccess();
		void onSendError();
	}
}
