/*
 * Receives bytes from an input stream on its own thread, appending each to a shared buffer and
 * posting it to a Handler as it arrives. Callers on other threads read that buffer as text, a byte
 * array or a binary string, and the binary-string read also moves the bytes into a second buffer
 * from which Getbyte takes one byte. Buffer access is guarded by the object's lock, and a stop
 * request only takes effect after the next read returns.
 */
package com.seldelio.easyBlue.command;

import android.os.Handler;

import com.seldelio.easyBlue.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * 
 * 数据接收类
 */
public class ATCommandInput extends Thread {
	private String prefix = null;
	private String suffix = null;

	private InputStream in = null; // 设备数据接收流
	protected ArrayList<Byte> buff = null; // 数据接收缓存
	protected ArrayList<Byte> buff2 = null; // 数据接收缓存

	/**
	 * Volatile so that a cancle() call from another thread is seen by the read loop.
	 */
	private volatile boolean stop = false;
	Handler handler;

	public ATCommandInput(InputStream in, String prefix, String suffix,
			Handler handler) {
		this.in = in;
		buff = new ArrayList<Byte>();
		buff2 = new ArrayList<Byte>();
		this.prefix = prefix;
		this.suffix = suffix;
		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		readResult();
	}

	/**
	 * 读取返回字节
	 * 
	 */
	protected void readResult() {
		buff.clear();
		int value = -1;
		try {
			do {
				value = in.read();
				// 流结束或已停止时退出
				if (value == -1 || stop) {
					return;
				}
				// The int from read() is 0..255 here; the cast keeps the low 8 bits, so 200 is
				// stored as -56.
				// Only the add holds the lock, so a reader can take the buffer while read() blocks.
				synchronized (this) {
					buff.add((byte) value);
				}
				// Each byte is also posted with arg2 holding its unsigned value, so the handler
				// gets data before any buffer read.
				handler.obtainMessage(Util.BT_DATA, 4, value)
						.sendToTarget();
			} while (true);
		} catch (IOException e) {

		}
	}

	/**
	 * 以二进制字符串返回缓存的数据，并将其移入第二缓存
	 * 
	 * @return
	 */
	public synchronized String bytesToHexToTwoString() {
		StringBuilder builder = new StringBuilder("");
		if (buff != null && buff.size() > 0) {
			int size = buff.size();
			for (int i = 0; i < size; i++) {
				String temp = Integer.toHexString(0xFF & buff.get(i));
				if (temp.length() < 2) {
					builder.append(0);
				}
				builder.append(temp);
				buff2.add(buff.get(i));
			}
			buff.clear();
			// Each byte becomes two hex digits, and the whole number is then printed in base 2,
			// which drops leading zeros: bytes 0x01, 0xA0 give "01a0", then 416, then "110100000".
			// An empty buffer returns null.
			return new BigInteger(builder.toString(), 16).toString(2);
		}
				
		return null;
	}
	/**
	 * 返回数据
	 * 
	 */
	public synchronized byte Getbyte() {
		byte b = 0;
		if (buff2.size()>0)
			b = buff2.get(0);
		// Only the first moved byte is returned and the rest are discarded; an empty second buffer
		// gives 0.
		buff2.clear();
		return b;
	}

	/**
	 * 停止数据接收
	 * 
	 */
	public void cancle() {
		stop = true;
	}

	/**
	 * 返回byte数组
	 * 
	 * @return
	 */
	public synchronized byte[] getByteArray() {
		// Copies without clearing, so repeated calls see the same bytes plus any newer ones.
		byte values[] = new byte[buff.size()];
		for (int i = 0; i < buff.size(); i++) {
			values[i] = buff.get(i);
		}

		return values;
	}

	/**
	 * 以string返回数据
	 * 
	 * @return
	 */
	public String getResult() {
		return new String(getByteArray());
	}

	/**
	 * 以格式化之后的string返回数据
	 * 
	 * @return
	 */
	public String formatResult() {
		String result = getResult();

		// Keeps the text before the first carriage return and strips spaces, so "O K\r>" gives
		// "OK".
		return result.split("\r")[0].replace(" ", "");
	}

	// getter,setter

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public InputStream getIn() {
		return in;
	}

	public void setIn(InputStream in) {
		this.in = in;
	}

	public ArrayList<Byte> getBuff() {
		return buff;
	}

	public void setBuff(ArrayList<Byte> buff) {
		this.buff = buff;
	}

}
