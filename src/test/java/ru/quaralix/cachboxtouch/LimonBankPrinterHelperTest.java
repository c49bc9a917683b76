/*
 * The stub printer writes each job to standard output, so every test swaps System.out for the
 * paper buffer and compares what was printed. Each test starts with initPrinter and ends with
 * stopPrinter and the original stream back. The tests cover a stopped session, text and feed,
 * status, the QR raster and a PNG printed through a BMP file.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LimonBankPrinterHelperTest {
	/**
	 * println ends each printed line with the platform separator, so expected text must use it
	 * too.
	 */
	private static final String NL = System.lineSeparator();
	private final ByteArrayOutputStream paper = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void openPrinter() {
		stdout = System.out;
		// Autoflush makes each println reach the buffer before the assertions read it.
		System.setOut(new PrintStream(paper, true));
		LimonBankPrinterHelper.initPrinter(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopPrinter() {
		LimonBankPrinterHelper.stopPrinter();
		System.setOut(stdout);
	}

	@Test
	public void sessionEndsWithStopPrinter() throws Exception {
		assertEquals("LIMON_BANK_PRINTER", LimonBankPrinterHelper.getPrinterVersion(""));
		LimonBankPrinterHelper.stopPrinter();
		// Once stopped, the print calls return 17 instead of 0, and the empty paper shows that
		// nothing was printed.
		assertEquals(17, LimonBankPrinterHelper.printString("after stop"));
		assertEquals(17, LimonBankPrinterHelper.printBitMap(RuntimeEnvironment.getApplication(), CashboxExample.png(3, 2, 0), 0));
		assertEquals("", paper.toString());
	}

	@Test
	public void printsOneLinePerNewlineAndFeeds() {
		assertEquals(0, LimonBankPrinterHelper.printString("Total 123.45\nThank you"));
		assertEquals("Total 123.45" + NL + "Thank you" + NL, paper.toString());
		paper.reset();
		assertEquals(0, LimonBankPrinterHelper.printFeed());
		// A feed prints four lines, each a single space.
		assertEquals((" " + NL).repeat(4), paper.toString());
	}

	@Test
	public void reportsStatusFromStateAndFromARealJob() {
		assertEquals(0, LimonBankPrinterHelper.getPrinterStatus(false));
		assertEquals("", paper.toString()); // a ready printer prints nothing to answer
		assertEquals(0, LimonBankPrinterHelper.getPrinterStatus(true));
		// Checking by printing sends one raw byte to the printer and still reports 0 when the job
		// ends.
		assertEquals("[raw data, 1 bytes]" + NL, paper.toString());
	}

	@Test
	public void qrCodeRasterDecodesBackToItsText() throws Exception {
		// The raster is an 8-byte header with big-endian width and height, as ByteBuffer reads by
		// default, then one bit per pixel, most significant bit first, set meaning black, each row
		// padded to whole bytes: 100 wide gives 13 bytes a row and 8 + 1300 = 1308 bytes.
		byte[] qr = LimonBankPrinterHelper.createQrCode("hello", 100, 100, 11);
		ByteBuffer header = ByteBuffer.wrap(qr);
		int w = header.getInt(), h = header.getInt();
		assertEquals(100, w);
		assertEquals(100, h);
		int rowBytes = (w + 7) / 8;
		assertEquals(8 + rowBytes * h, qr.length);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = (qr[8 + y * rowBytes + x / 8] & (128 >> (x % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
		// Decoding the rebuilt pixels with ZXing proves the bits encode the text, not only the
		// sizes.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals("hello", new QRCodeReader().decode(bitmap).getText());

		// EAN_13 (index 7) takes digits only
		assertArrayEquals(new byte[8], LimonBankPrinterHelper.createQrCode("hello", 100, 100, 7));
	}

	@Test
	public void printsPngSavedAsBmp() throws Exception {
		// A 3x2 PNG of one color is saved as quaralix/qr_code.bmp under external storage and then
		// printed.
		assertEquals(0, LimonBankPrinterHelper.printBitMap(RuntimeEnvironment.getApplication(), CashboxExample.png(3, 2, 0xC02040), 0));
		File bmp = new File(Environment.getExternalStorageDirectory(), "quaralix/qr_code.bmp");
		BufferedImage saved = ImageIO.read(bmp);
		assertEquals(3, saved.getWidth());
		assertEquals(2, saved.getHeight());
		// The bottom-right pixel keeps its color, which fails if the BMP row order or byte order
		// is wrong.
		assertEquals(0xC02040, saved.getRGB(2, 1) & 0xFFFFFF);
		// The stub prints the path and the size it reads from the BMP header.
		assertTrue(paper.toString().contains(bmp.getPath() + " 3x2"));
	}
}
