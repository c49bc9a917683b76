/*
 * Serializes a Bitmap into one little-endian buffer (54 header bytes, then pixel rows bottom-up,
 * each padded to a multiple of 4 bytes) and writes it to the file in a single write; a failed
 * write is logged through GhLogger.log2 and gives false.
 */
package ru.quaralix.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes a Bitmap as a 24-bit uncompressed BMP file. */
public class AndroidBmpUtil {
	private static final int HEADER_SIZE = 54;

	public boolean save(Bitmap bitmap, String path) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Rounds 3 bytes per pixel up to a multiple of 4, e.g. w = 3 gives 9 and then 12.
		int rowBytes = (w * 3 + 3) & ~3;
		int imageSize = rowBytes * h;
		ByteBuffer bmp = ByteBuffer.allocate(HEADER_SIZE + imageSize).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(HEADER_SIZE + imageSize).putInt(0).putInt(HEADER_SIZE);
		bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
		int[] row = new int[w];
		for (int y = h - 1; y >= 0; y--) { // BMP rows go bottom-up, as B,G,R
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int color : row)
				bmp.put((byte) color).put((byte) (color >> 8)).put((byte) (color >> 16));
			// Skips the padding bytes, which stay zero from allocate.
			bmp.position(bmp.position() + rowBytes - w * 3);
		}
		File file = new File(path);
		file.getParentFile().mkdirs(); // the folder may be missing
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bmp.array());
			return true;
		} catch (Exception e) {
			GhLogger.log2("AndroidBmpUtil", "BMP save error: " + e);
			return false;
		}
	}
}
