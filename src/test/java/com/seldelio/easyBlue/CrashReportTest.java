/*
 * Checks crash reporting from the throw to the mail. An exception on a plain thread must start
 * SendMailService with the report, start FinishActivity and kill the process. The service must
 * then write the report to exactly one .txt file and offer the same text through a chooser.
 * SendMail must answer its listener with an error for empty text and success otherwise.
 */
package com.seldelio.easyBlue;

import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CrashReportTest extends AppTest {

	@Test
	public void anUncaughtExceptionIsReportedAndTheAppCloses() throws Exception {
		start();
		// Cleared so the next started service read below is the one the crash started.
		shadowOf(activity).clearStartedServices();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		// join returns only after the handler has run, because the uncaught exception handler runs
		// on the dying thread before it ends.
		thread.join();

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(SendMailService.class.getName(), service.getComponent().getClassName());
		String report = service.getStringExtra("errorReport");
		assertTrue(report.contains("IllegalStateException: boom"));
		assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		SendMailService mail = Robolectric.buildService(SendMailService.class, service).create().get();
		mail.onStartCommand(service, 0, 1);
		File[] files = new File(Environment.getExternalStorageDirectory(), "Sample app crash").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".txt"));
		assertEquals(report, new String(Files.readAllBytes(files[0].toPath())));
		Intent chooser = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(report, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// A restart by the system after a kill brings no intent.
		mail.onStartCommand(null, 0, 2);
	}

	@Test
	public void sendMailAnswersErrorForAnEmptyReportAndSuccessOtherwise() throws Exception {
		final String[] answers = new String[2];
		final CountDownLatch done = new CountDownLatch(2);
		// Both sends may answer in any order; the latch waits for both, and each answer lands in
		// its own slot.
		for (final String report : new String[] {"", "report"}) {
			SendMail.sendMail(report, new SendMail.SendEmailListener() {
				@Override
				public void onSendSuccess() {
					answers[1] = report;
					done.countDown();
				}

				@Override
				public void onSendError() {
					answers[0] = report;
					done.countDown();
				}
			});
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertArrayEquals(new String[] {"", "report"}, answers);
	}
}
