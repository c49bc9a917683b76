package ru.quaralix.cachboxtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import ru.quaralix.paygate.services.StubGateService;

/**
 * Plays the cash-register app: goes once through every job of the helpers, with Robolectric as the
 * Android host and the stand-ins of stubs/ as the payment service, the printer and the serial port.
 * Run: mvn -q test -Dtest=CashboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class CashboxExample {

	/** The host's part: the payment service installed, as the terminal has it, and bound to its stand-in. */
	static void installPayGate(Application app) throws Exception {
		ComponentName cn = new ComponentName(app, StubGateService.class);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(cn);
		pm.addIntentFilterForService(cn, new IntentFilter("ru.quaralix.paygate.services.IGateServiceInterface"));
		StubGateService service = Robolectric.setupService(StubGateService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(null));
	}

	/**
	 * Runs a call on a worker thread, as the app does, and lets the main looper deliver the
	 * service's connection and results only while that worker waits on its CountDownLatch; fails
	 * when the call is still waiting after 30 s.
	 */
	static <T> T onWorker(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread worker = new Thread(task);
		worker.start();
		long deadline = System.currentTimeMillis() + 30000;
		while (worker.isAlive()) {
			if (System.currentTimeMillis() > deadline)
				throw new TimeoutException("the call still waits after 30 s");
			Object blocker = LockSupport.getBlocker(worker);
			if (worker.getState() != Thread.State.RUNNABLE && blocker != null
					&& blocker.getClass().getName().startsWith(CountDownLatch.class.getName()))
				shadowOf(Looper.getMainLooper()).idle();
			else
				Thread.sleep(1);
		}
		return task.get();
	}

	/** A small PNG, as the app gets a logo or a QR picture. */
	static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		installPayGate(app);
		PayGateServiceApi api = new PayGateServiceApi(app);
		System.out.println("1. paygateIsInstalled: " + PayGateServiceApi.paygateIsInstalled(app));
		System.out.println("1. enabled features: " + onWorker(() -> { api.init(); return api.getEnabledFeatures(); }));
		System.out.println("2. payment: " + onWorker(() -> api.processCashboxPayment("{}", "check-1", 12345, 1)));
		System.out.println("2. payment by pay type: " + onWorker(() -> api.processCashboxPaymentByPayType("{}", "check-2", 2, 5000, 1, "sbp")));
		System.out.println("3. refund by RRN: " + onWorker(() -> api.processCashboxRefund("{}", "check-3", 12345, 1, "123456789012")));
		System.out.println("3. refund by PAN: " + onWorker(() -> api.processCashboxRefundByMerchantId("{}", "check-4", "4111111111111111", 12345, 1)));
		System.out.println("3. refund by pay type: " + onWorker(() -> api.processCashboxRefundByPayType("{}", "check-5", 2, 5000, 1, "sbp")));
		System.out.println("4. close day: " + onWorker(() -> api.processCloseDayTransaction("{}", "day-1", 1)));
		onWorker(() -> { api.processCashboxFinalizeTransaction("{\"rrn\":\"123456789012\"}", "check-1", 1); return null; });
		List<ShadowLog.LogItem> serviceLog = ShadowLog.getLogsForTag("StubGateService");
		System.out.println("5. finalize reached the service: " + serviceLog.get(serviceLog.size() - 1).msg);

		LimonBankPrinterHelper.initPrinter(app);
		System.out.println("6. printer version: " + LimonBankPrinterHelper.getPrinterVersion(""));
		System.out.println("7. printString: " + LimonBankPrinterHelper.printString("Total 123.45\nThank you"));
		System.out.println("7. printFeed: " + LimonBankPrinterHelper.printFeed());
		System.out.println("8. status: " + LimonBankPrinterHelper.getPrinterStatus(false) + ", checked by printing: " + LimonBankPrinterHelper.getPrinterStatus(true));
		byte[] qr = LimonBankPrinterHelper.createQrCode("hello", 100, 100, 11);
		System.out.println("9. QR raster: " + qr.length + " bytes, header " + Arrays.toString(Arrays.copyOf(qr, 8)));
		System.out.println("10. printBitMap: " + LimonBankPrinterHelper.printBitMap(app, png(40, 20, 0x2060C0), 0)
				+ " (" + Environment.getExternalStorageDirectory() + "/quaralix/qr_code.bmp)");
		LimonBankPrinterHelper.stopPrinter();
		System.out.println("6. printer stopped");

		System.out.println("11. openPort: " + LimonBankFnHelper.openPort(app));
		byte[] frame = {0x04, 3, 0, 0x10, 0x20, 0x30, 0x55, 0x66};
		System.out.println("12. exec " + Arrays.toString(frame) + " -> " + Arrays.toString(LimonBankFnHelper.exec(frame, 1000)));
		System.out.println("11. closePort: " + LimonBankFnHelper.closePort());
	}
}
