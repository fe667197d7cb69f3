/*
 * Opens an RFCOMM link to one Bluetooth device, starts an ATCommandInput on its input stream, and
 * waits until the receiver and any send thread end before closing. State changes go to the Handler
 * as BT_STATE messages and are kept for getState1. Commands get the output stream and this thread
 * through runCommand. getData and getByteData read the receiver's buffers only while it is alive.
 */
package com.seldelio.easyBlue.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.seldelio.easyBlue.ATConfigActivity;
import com.seldelio.easyBlue.Bluemd;
import com.seldelio.easyBlue.Util;
import com.seldelio.easyBlue.command.ATCommandInput;
import com.seldelio.easyBlue.command.ATCommandOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * 蓝牙线程类
 */
public class ATConnectThread extends Thread {
	
	// UUID
	protected static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	
	protected BluetoothDevice dev = null; // 蓝牙设备
	protected BluetoothSocket sock = null; // 蓝牙SOCKET
	/**
	 * Volatile so that a cancel() from another thread is seen once connect() returns.
	 */
	protected volatile boolean stop = false;

	protected InputStream in = null; // 输入流
	protected OutputStream out = null; // 输出流
	Bluemd bluemd = null;

	protected ArrayList<ATCommandOutput> cmds = null;
	ATCommandInput cmdInput = null;
	
	
	// 0: 未连接, 2: 连接中, 3: 已连接
	private int mState = Util.STATE_NONE;
	
	protected Context context;
	
	Handler handler;

	public ATConnectThread(BluetoothDevice dev,
			ArrayList<ATCommandOutput> cmds, Bluemd bluemd,
			Context context, Handler handler) {
		this.dev = dev;
		this.cmds = cmds;
		this.bluemd = bluemd;
		this.context = context;
		this.handler=handler;
		setState(Util.BT_STATE, Util.STATE_NONE);
	}

	public void startDevice() throws IOException, InterruptedException {
		setState(Util.BT_STATE, Util.STATE_CONNECTING);
		// 获得SOCKET
		sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
		// 连接设备
		sock.connect();
		// A cancel made before the socket existed could not close it, so it ends the connect here.
		if (stop)
			throw new IOException("cancelled");
		// 获得输入输出流
		in = sock.getInputStream();
		out = sock.getOutputStream();
		setState(Util.BT_STATE, Util.STATE_CONNECTED);
	}

	/**
	 * 连接设备并启动数据接收，直到接收和发送线程结束
	 */
	public void run() {
		try {
			// However the link ends (the receiver and the send thread done, or any failure while
			// connecting or waiting), the finally block reports state 0 and closes the socket.
			startDevice();
			cmdInput = new ATCommandInput(in, "", "",handler);
			runCommandInput(cmdInput);
			sleep(1000);
			// Polls every half second; the loop ends when the receiver stops at end of stream, on
			// stop, or on an I/O error.
			while (cmdInput.isAlive()) {
				sleep(500);
			}
			while (aCommand != null && aCommand.isAlive()) {
				sleep(500);
			}
			
			

		} catch (Exception e) {
		} finally {
			setState(Util.BT_STATE, Util.STATE_NONE);
			close();

		}
	}

	private synchronized void setState(int what,int state) {
		mState = state;
		// arg1 carries the new state and arg2 is -1.
		handler.obtainMessage(what, state, -1).sendToTarget();
	}

	public void cancel() {
		stop = true;
		if (cmdInput != null && cmdInput.isAlive())
			cmdInput.cancle();
		// Closing the socket is what ends a read blocked in the receiver, since the receiver
		// checks its stop flag only after read returns.
		close();

	}
	
	public void SendCMDS(ATCommandOutput atCommandOutput)
	{
			try {
				runCommand(atCommandOutput);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	public void close() {
		try {

			stop = true;
			// Before startDevice creates a socket, sock is null and the thrown exception is
			// absorbed, so only the flag gets set.
			sock.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 返回复制的ATCommand
	 * 
	 * @param cmd
	 *            原ATCommand
	 * @return
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public static ATCommandOutput getCopy(ATCommandOutput cmd)
			throws IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		Class clazz = cmd.getClass();

		// Needs a public constructor that takes the command's own runtime class, otherwise
		// NoSuchMethodException is thrown.
		Constructor cons = clazz.getConstructor(new Class[] { clazz });

		cmd = (ATCommandOutput) cons.newInstance(cmd);

		return cmd;
	}




	/**
	 * 执行指令
	 * 
	 * @param cmd
	 * @throws InterruptedException
	 */
	public void runCommand(ATCommandOutput cmd) throws InterruptedException {

		// out stays null until startDevice succeeds, so a command run before then is given a null
		// stream.
		cmd.setOut(out);
		cmd.setConnectThread(this);
		cmd.start();

	}

	public void runCommandInput(ATCommandInput input)
			throws InterruptedException {

		input.setIn(in);
		
		input.start();

	}
	
	SendCommand aCommand=null;
	public void Sends(ATCommandOutput cmd)
	{
		// A call made while a send thread is still alive is dropped, not queued.
		if (aCommand==null||!aCommand.isAlive())
		{
			aCommand=new SendCommand(cmd);
			// MAX_PRIORITY is 10, so the send thread runs at priority 6.
			aCommand.setPriority(Thread.MAX_PRIORITY-4);
			aCommand.start();
		}
	}
	class SendCommand extends Thread {
		ATCommandOutput cmd;
		SendCommand(ATCommandOutput cmd) {
			this.cmd=cmd;
			
		}

		@Override
		public void run() {
			SendCMDS(cmd);

			super.run();
		}
	}


	
	public void GetCmds()
	{
		// The old list, which may be the one passed to the constructor, is emptied before cmds is
		// pointed at the list built from preferences.
		cmds.clear();
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		cmds = ATConfigActivity.getObdCommands(preferences);
		String str = preferences.getString(
				"string_suffix1", null);
		// A non-empty string_suffix1 preference is appended as one more command, with that string
		// used for all three arguments.
		if (str != null
				&& !"".equals(str))
					cmds.add(new ATCommandOutput(str, str,str));
	}
	
/**
 * 获取返回的二进制字符串
 * @return
 */
	public synchronized String getData()
	{
		if (cmdInput != null && cmdInput.isAlive())
		{
			
			// This also moves the buffered bytes into the receiver's second buffer, which
			// getByteData reads.
			return cmdInput.bytesToHexToTwoString();
		}
			return null;
	}
	/**
	 * 获取byte
	 * @return
	 */
	public synchronized byte getByteData()
	{
		// Returns 0 both when no receiver is running and when the first byte is 0.
		if (cmdInput != null && cmdInput.isAlive())
			return cmdInput.Getbyte();
		else 
			return 0;
	}
	/**
	 * 获取当前线程的状态
	 * @return
	 */
	public synchronized int getState1() {
        return mState;
    }
	
}
