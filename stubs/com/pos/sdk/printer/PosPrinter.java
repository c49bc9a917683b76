/*
 * Stand-in for the terminal's receipt printer (vendor SDK com.pos.sdk.printer), with only the
 * members LimonBankPrinterHelper calls. There is no paper: print() writes the cache to standard
 * output (each text line; each bitmap as its file and its size read from the BMP header), then
 * tells the listener that the job ended with onInfo(printer, 1, 1).
 */
package com.pos.sdk.printer;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class PosPrinter {
	/** State reported by getPrintStateInfo and with the end of each job: ready. */
	static final int STATE_READY = 1;

	public interface EventListener {
		void onInfo(PosPrinter printer, int what, int extra);

		void onError(PosPrinter printer, int what, int extra);

		void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY);
	}

	/** Font and alignment: nothing to set on standard output. */
	public static class Parameters {
		public void setFontSize(int size) {
		}

		public void setPrintAlign(int align) {
		}

		public void setFontName(String name) {
		}
	}

	private final List<String> mCache = new ArrayList<>();
	private Parameters mParameters = new Parameters();
	private EventListener mListener;

	public static PosPrinter open() {
		return new PosPrinter();
	}

	public void release() {
		mCache.clear();
	}

	public void setOnEventListener(EventListener listener) {
		mListener = listener;
	}

	public Parameters getParameters() {
		return mParameters;
	}

	public void setParameters(Parameters parameters) {
		mParameters = parameters;
	}

	public void getPrintStateInfo(PosPrintStateInfo info) {
		info.mState = STATE_READY;
	}

	public void cleanCache() {
		mCache.clear();
	}

	public void addTextToCurCache(String text) {
		mCache.add(text);
	}

	public void addBmpToCurCache(String path) {
		mCache.add("[bitmap " + path + " " + bmpSize(path) + "]");
	}

	public void print() {
		for (String line : mCache)
			System.out.println(line);
		mCache.clear();
		jobEnded();
	}

	public void printRawData(byte[] data) {
		System.out.println("[raw data, " + data.length + " bytes]");
		jobEnded();
	}

	private void jobEnded() {
		if (mListener != null) mListener.onInfo(this, 1, STATE_READY);
	}

	private static String bmpSize(String path) {
		try (RandomAccessFile bmp = new RandomAccessFile(path, "r")) {
			bmp.seek(18);
			return Integer.reverseBytes(bmp.readInt()) + "x" + Integer.reverseBytes(bmp.readInt());
		} catch (Exception e) {
			return "unreadable: " + e;
		}
	}
}
