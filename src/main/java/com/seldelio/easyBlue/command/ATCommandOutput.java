/*
 * Carries one command with its label and description. run, on its own thread, writes the command's
 * bytes to the stream given by setOut and flushes. On an IOException it cancels the thread given
 * by setConnectThread, so both setters must be called before start.
 */
package com.seldelio.easyBlue.command;

import com.seldelio.easyBlue.io.ATConnectThread;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * 数据发送类: 运行时把指令写入设备
 */
public class ATCommandOutput extends Thread {
	private final String command;
	private final String label;
	private final String description;

	private OutputStream out = null;
	private ATConnectThread connectThread = null;

	public ATCommandOutput(String command, String label, String description) {
		this.command = command;
		this.label = label;
		this.description = description;
	}

	public ATCommandOutput(ATCommandOutput other) {
		this(other.command, other.label, other.description);
	}

	@Override
	public void run() {
		try {
			out.write(command.getBytes());
			out.flush();
		} catch (IOException e) {
			connectThread.cancel();
		}
	}

	public String getLabel() {
		return label;
	}

	public void setOut(OutputStream out) {
		this.out = out;
	}

	public void setConnectThread(ATConnectThread connectThread) {
		this.connectThread = connectThread;
	}
}
