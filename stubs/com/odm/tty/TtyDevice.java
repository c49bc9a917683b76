/*
 * Stand-in for the serial port of the fiscal storage (vendor class com.odm.tty.TtyDevice), with
 * only the members LimonBankFnHelper calls: a loopback port, where the bytes written are read back.
 */
package com.odm.tty;

import java.util.ArrayDeque;

public class TtyDevice {
	private final ArrayDeque<Byte> mLine = new ArrayDeque<>();
	private boolean mOpened;

	public TtyDevice(String path) {
	}

	public void ttyOpen(int flags) {
		mOpened = true;
	}

	public void ttyInit(int baudRate) {
	}

	public void ttyClose() {
		mOpened = false;
		mLine.clear();
	}

	public boolean isOpened() {
		return mOpened;
	}

	public synchronized int ttyWrite(byte[] data) {
		for (byte b : data)
			mLine.add(b);
		return data.length;
	}

	/** Reads what is waiting, up to the buffer's length; 0 when nothing is. */
	public synchronized int ttyRead(byte[] buf) {
		int n = 0;
		while (n < buf.length && !mLine.isEmpty())
			buf[n++] = mLine.poll();
		return n;
	}
}
