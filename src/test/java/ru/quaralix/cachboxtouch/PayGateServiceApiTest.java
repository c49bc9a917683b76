/*
 * Drives PayGateServiceApi against StubGateService, whose binder answers each request with a
 * result broadcast made of the request's own values, so each test checks that the returned JSON
 * carries its arguments. Calls run through CashboxExample.onWorker, because the API blocks its
 * calling thread and the main looper only delivers the connection and the broadcasts while that
 * thread waits on a CountDownLatch. The tests also cover a result for another request, an answer
 * delivered before the binder call returns, finalize, a missing service and a failing bind.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.cachboxtouch.CashboxExample.installPayGate;
import static ru.quaralix.cachboxtouch.CashboxExample.onWorker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import ru.quaralix.paygate.services.IGateServiceInterface;
import ru.quaralix.paygate.services.StubGateService;

@RunWith(RobolectricTestRunner.class)
public class PayGateServiceApiTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Installs and binds the stub for this test, then runs init on a worker, since init waits for
	 * the connection.
	 */
	private PayGateServiceApi connected() throws Exception {
		installPayGate(app);
		PayGateServiceApi api = new PayGateServiceApi(app);
		onWorker(() -> { api.init(); return null; });
		return api;
	}

	@Test
	public void findsAndConnectsToTheService() throws Exception {
		PayGateServiceApi api = connected();
		assertTrue(PayGateServiceApi.paygateIsInstalled(app));
		// The features string must equal the stub's list as JSONObject writes it.
		assertEquals(new JSONObject("{\"operations\":[\"payment\",\"refund\",\"settlement\",\"finalize\"]}").toString(), api.getEnabledFeatures());
	}

	@Test
	public void paymentReturnsTheServiceResultOfThatRequest() throws Exception {
		PayGateServiceApi api = connected();
		// a result for another request, sent while this one waits (so delivered after its own), is not taken for it
		new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(new Intent(StubGateService.PAYGATE_RESULT)
				.putExtra("result", "{\"other\":1}").putExtra("extraParams", "check-0")));
		JSONObject paid = new JSONObject(onWorker(() -> api.processCashboxPayment("card", "check-1", 12345, 1)));
		assertEquals("payment", paid.getString("operation"));
		assertEquals("card", paid.getString("data"));
		assertEquals(12345, paid.getLong("amount"));
		assertEquals(1, paid.getInt("merchantId"));

		// The stub reports pay-type payments as operation payment, so the pay type and comment
		// fields tell them apart.
		JSONObject byType = new JSONObject(onWorker(() -> api.processCashboxPaymentByPayType("qr", "check-2", 2, 5000, 3, "sbp")));
		assertEquals(2, byType.getInt("payType"));
		assertEquals(5000, byType.getLong("amount"));
		assertEquals(3, byType.getInt("merchantId"));
		assertEquals("sbp", byType.getString("comment"));

		// a service whose answer is delivered before its call returns: the app still takes that answer
		CountDownLatch answered = new CountDownLatch(1);
		// onBind gives the stub's binder, and asInterface turns it into a callable service.
		IGateServiceInterface service = IGateServiceInterface.Stub.asInterface(Robolectric.setupService(StubGateService.class).onBind(null));
		Binder quick = new Binder();
		// Each call through this proxy runs the stub method, which sends the result, then blocks
		// on the latch until the test receiver below has heard that result, so the answer is
		// delivered before the binder call returns.
		quick.attachInterface((IGateServiceInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGateServiceInterface.class},
				(proxy, method, args) -> { Object r = method.invoke(service, args); answered.await(); return r; }),
				IGateServiceInterface.class.getName());
		// Binding the same component now yields the proxy binder instead of the plain stub.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StubGateService.class), quick);
		PayGateServiceApi quickApi = new PayGateServiceApi(app);
		onWorker(() -> { quickApi.init(); return null; });
		app.registerReceiver(new BroadcastReceiver() { // after the app's own, so it hears the answer first
			@Override
			public void onReceive(Context context, Intent intent) {
				answered.countDown();
			}
		}, new IntentFilter(StubGateService.PAYGATE_RESULT));
		// Getting 700 back shows the API was already listening when the answer came, before the
		// call returned.
		assertEquals(700, new JSONObject(onWorker(() -> quickApi.processCashboxPayment("card", "check-3", 700, 1))).getLong("amount"));
	}

	@Test
	public void refundsByRrnPanAndPayType() throws Exception {
		PayGateServiceApi api = connected();
		JSONObject byRrn = new JSONObject(onWorker(() -> api.processCashboxRefund("r", "ref-1", 12345, 1, "123456789012")));
		assertEquals("refund", byRrn.getString("operation"));
		assertEquals(12345, byRrn.getLong("amount"));
		assertEquals("123456789012", byRrn.getString("rrn"));

		// A refund by card number sends no RRN; the stub echoes the number as pan.
		JSONObject byPan = new JSONObject(onWorker(() -> api.processCashboxRefundByMerchantId("r", "ref-2", "4111111111111111", 700, 2)));
		assertEquals("4111111111111111", byPan.getString("pan"));
		assertEquals(700, byPan.getLong("amount"));
		assertEquals(2, byPan.getInt("merchantId"));

		JSONObject byType = new JSONObject(onWorker(() -> api.processCashboxRefundByPayType("r", "ref-3", 4, 800, 1, "back")));
		assertEquals(4, byType.getInt("payType"));
		assertEquals("back", byType.getString("comment"));
	}

	@Test
	public void closesTheDay() throws Exception {
		PayGateServiceApi api = connected();
		// Closing the day reaches the stub's settlement call, which answers with operation
		// settlement.
		JSONObject day = new JSONObject(onWorker(() -> api.processCloseDayTransaction("z", "day-1", 5)));
		assertEquals("settlement", day.getString("operation"));
		assertEquals(5, day.getInt("merchantId"));
	}

	@Test
	public void finalizeReachesTheService() throws Exception {
		PayGateServiceApi api = connected();
		// The stub sends no broadcast for finalize, only a log line, so the test looks for the
		// returned process text in the stub's log.
		onWorker(() -> { api.processCashboxFinalizeTransaction("{\"rrn\":\"42\"}", "check-1", 1); return null; });
		assertTrue(ShadowLog.getLogsForTag("StubGateService").stream().anyMatch(l -> l.msg.contains("{\"rrn\":\"42\"}")));
	}

	@Test
	public void withoutTheServiceNothingIsBoundAndCallsAnswerEmpty() throws Exception {
		// installPayGate is not called here, so the package manager knows no such service.
		assertFalse(PayGateServiceApi.paygateIsInstalled(app));
		PayGateServiceApi api = new PayGateServiceApi(app);
		assertEquals("{}", api.getEnabledFeatures()); // before init()
		onWorker(() -> { api.init(); return null; });
		// init binds nothing and still returns.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals("{}", api.getEnabledFeatures());
		// With no service the payment answers {} at once instead of waiting for a result.
		assertEquals("{}", onWorker(() -> api.processCashboxPayment("card", "check-1", 100, 1)));

		// installed, but the bind fails: init() gives up instead of waiting for ever
		shadowOf(app).declareActionUnbindable(IGateServiceInterface.class.getName());
		assertEquals("{}", connected().getEnabledFeatures());
	}
}
