/*
 * Turns an uncaught exception into a text of maker, model, Android release, SDK level, time and
 * stack trace. It passes that text to SendMailService in the errorReport extra, starts
 * FinishActivity and then kills its own process.
 */
package com.seldelio.easyBlue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Installed as the default handler: an uncaught exception becomes a crash report for
 * SendMailService, the task is closed and the process ends.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity activity;

	public ExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String report = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: "
				+ Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\nTime: "
				+ SendMail.getDateFull() + "\n\n" + stackTrace;

		Intent reportIntent = new Intent(activity, SendMailService.class);
		reportIntent.putExtra("errorReport", report);
		activity.startService(reportIntent);

		Intent finish = new Intent(activity, FinishActivity.class);
		// NEW_TASK with CLEAR_TASK drops the app's back stack, so only FinishActivity remains.
		finish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(finish);

		// The kill comes last, after both start requests have been issued.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
