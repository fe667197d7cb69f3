/*
 * Exercises the classic Bluetooth path under Robolectric: ATConnectThread connecting to a shadow
 * device, reading through ATCommandInput, writing a command, and choosing commands from shared
 * preferences, plus ATServiceConnection tracking a bound ATService. Progress reaches the test as
 * Handler messages on the main looper, recorded as "what:arg1" strings, so checks first wait
 * through await while the background threads run. The tests feed bytes into, and read bytes from,
 * the socket returned by socket() for the same device and MY_UUID, relying on it reaching the
 * streams the thread uses.
 */
package com.seldelio.easyBlue.io;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.seldelio.easyBlue.command.ATCommandInput;
import com.seldelio.easyBlue.command.ATCommandOutput;
import com.seldelio.easyBlue.config.ATConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ATConnectThreadTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper only, one "what:arg1" entry per handled message, for example
	 * "101:3".
	 */
	final List<String> messages = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + ":" + msg.arg1);
		}
	};
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

	/** Lets the background threads run and handles what they posted, until the condition holds. */
	void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Waits up to 100 rounds of 20 ms, about 2 s. Each round idles the main looper so that
		// messages posted by the threads are handled, and the final assert fails if the condition
		// never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	BluetoothSocket socket() throws IOException {
		// The tests use this socket to reach the input feeder and output sink that the thread
		// reads and writes.
		return device.createRfcommSocketToServiceRecord(ATConnectThread.MY_UUID);
	}

	@Test
	public void connectsReceivesAndSends() throws Exception {
		ATConnectThread link = new ATConnectThread(device, ATConfig.getCommands(), null, app, handler);
		link.start();
		await(() -> messages.contains("101:3"));
		// A successful connect posts what 101 three times, with arg1 0, then 2, then 3, in that
		// order.
		assertEquals(List.of("101:0", "101:2", "101:3"), messages);

		// Two fed bytes give two "102:4" messages. The data reads as the binary string of 0x0102,
		// which is "100000010", and getByteData gives the first byte.
		shadowOf(socket()).getInputStreamFeeder().write(new byte[] {0x01, 0x02});
		await(() -> messages.size() == 5);
		assertEquals(List.of("102:4", "102:4"), messages.subList(3, 5));
		assertEquals(Integer.toBinaryString(0x0102), link.getData());
		assertEquals(0x01, link.getByteData());

		// The command at index 1 of ATConfig is sent as a copy, and its bytes on the wire are the
		// nine characters "{G2101/4}".
		ATCommandOutput command = ATConfig.getCommands().get(1);
		link.Sends(ATConnectThread.getCopy(command));
		byte[] written = new byte[9];
		int read = 0;
		// A read may return fewer bytes than asked for, so the loop reads until all nine have
		// arrived.
		while (read < written.length) {
			read += shadowOf(socket()).getOutputStreamSink().read(written, read, written.length - read);
		}
		assertEquals("{G2101/4}", new String(written));

		// commit() writes at once, before GetCmds runs. Switching off G2101/4 drops it from the
		// chosen labels, and string_suffix1 adds "{b}" at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("G2101/4", false).putString("string_suffix1", "{b}").commit();
		link.GetCmds();
		List<String> labels = new ArrayList<>();
		for (ATCommandOutput chosen : link.cmds) {
			labels.add(chosen.getLabel());
		}
		assertEquals(List.of("a", "G2101/5", "G2105/0 ", "G2105/10", "G2101/2", "G2101/3", "{b}"), labels);

		// The board drops the link after the send has ended.
		shadowOf(socket()).getInputStreamFeeder().close();
		// After the input closes, the last message posted returns to 101:0.
		await(() -> messages.get(messages.size() - 1).equals("101:0"));
	}

	@Test
	public void aFailedConnectPostsStateNone() throws Exception {
		// Closing the socket first makes the connect fail, so the messages go 0, 2, then back to 0
		// without ever reaching 3.
		socket().close();
		ATConnectThread link = new ATConnectThread(device, new ArrayList<>(), null, app, handler);
		link.start();
		// Waits up to 2 s for the thread to end, then handles the messages it posted.
		link.join(2000);
		await(() -> messages.size() == 3);
		assertEquals(List.of("101:0", "101:2", "101:0"), messages);
	}

	@Test
	public void inputIsFormattedAndReadAsBinary() {
		// run() is called directly, so reading happens on the test thread. "O K\r\nrest" gives
		// "OK": the space and everything from the line break on are not in the result.
		ATCommandInput text = new ATCommandInput(new ByteArrayInputStream("O K\r\nrest".getBytes()), "", "", handler);
		text.run();
		assertEquals("OK", text.formatResult());

		// The two bytes 0x80 and 0x0A read as one value, binary 1000000000001010. A second call
		// returns null, and Getbyte gives 0x80 and then 0.
		ATCommandInput bytes = new ATCommandInput(new ByteArrayInputStream(new byte[] {(byte) 0x80, 0x0A}), "", "", handler);
		bytes.run();
		assertEquals(Integer.toBinaryString(0x800A), bytes.bytesToHexToTwoString());
		assertNull(bytes.bytesToHexToTwoString());
		assertEquals((byte) 0x80, bytes.Getbyte());
		assertEquals(0, bytes.Getbyte());

		ATCommandInput four = new ATCommandInput(new ByteArrayInputStream(new byte[] {(byte) 0x80, 0, 0, 1}), "", "", handler);
		four.run();
		// Four bytes give 32 bits: 0x80000001 is a 1, thirty 0s, then a 1.
		assertEquals("1" + "0".repeat(30) + "1", four.bytesToHexToTwoString());
	}

	@Test
	public void serviceConnectionReportsWhetherTheServiceRuns() {
		ServiceController<ATService> service = Robolectric.buildService(ATService.class).create();
		Intent intent = new Intent(app, ATService.class);
		// Tells Robolectric which binder to deliver when this intent is bound.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ATService.class), service.get().onBind(intent));
		ATServiceConnection connection = new ATServiceConnection(null);
		// isRunning is false before binding, true once idling the main looper has delivered the
		// bind, and false again after the service is destroyed.
		assertFalse(connection.isRunning());
		app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connection.isRunning());
		service.destroy();
		assertFalse(connection.isRunning());
	}
}
