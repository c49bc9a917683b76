/*
 * Stand-in for the card-payment service: no bank and no card reader. Its binder answers each
 * payment, refund and settlement request at once with the PAYGATE_RESULT broadcast, extraParams
 * echoed and result a JSON object made of the request's own values. Finalize is only logged.
 */
package ru.quaralix.paygate.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StubGateService extends Service {
	private static final String TAG = "StubGateService";
	public static final String PAYGATE_RESULT = "ru.quaralix.paygate.PAYGATE_RESULT";

	private final IGateServiceInterface.Stub mBinder = new IGateServiceInterface.Stub() {
		@Override
		public String getEnabledFeatures() {
			return "{\"operations\":[\"payment\",\"refund\",\"settlement\",\"finalize\"]}";
		}

		@Override
		public void processCashboxPayment(String paymentData, String extraParams, long amount, int merchantId) {
			answer(extraParams, "payment", "data", paymentData, "amount", amount, "merchantId", merchantId);
		}

		@Override
		public void processCashboxPaymentByPayType(String paymentData, String extraParams, int payType, long amount, int merchantId, String comment) {
			answer(extraParams, "payment", "data", paymentData, "payType", payType, "amount", amount, "merchantId", merchantId, "comment", comment);
		}

		@Override
		public void processCashboxFinalizeTransaction(String returnProcess, String extraParams, int merchantId) {
			Log.d(TAG, "finalize " + returnProcess + " extraParams=" + extraParams + " merchantId=" + merchantId);
		}

		@Override
		public void processCashboxSettlementByMerchantId(String paymentData, String extraParams, int merchantId) {
			answer(extraParams, "settlement", "data", paymentData, "merchantId", merchantId);
		}

		@Override
		public void processCashboxRefundByMerchantId(String refundData, String extraParams, String pan, long amount, int merchantId) {
			answer(extraParams, "refund", "data", refundData, "pan", pan, "amount", amount, "merchantId", merchantId);
		}

		@Override
		public void processCashboxRefund(String refundData, String extraParams, long amount, int merchantId, String rrn) {
			answer(extraParams, "refund", "data", refundData, "amount", amount, "merchantId", merchantId, "rrn", rrn);
		}

		@Override
		public void processCashboxRefundByPayType(String refundData, String extraParams, int payType, long amount, int merchantId, String comment) {
			answer(extraParams, "refund", "data", refundData, "payType", payType, "amount", amount, "merchantId", merchantId, "comment", comment);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Sends the result of one request: its operation and its values, as name, value pairs. */
	private void answer(String extraParams, String operation, Object... values) {
		JSONObject result = new JSONObject();
		try {
			result.put("operation", operation);
			for (int i = 0; i < values.length; i += 2)
				result.put((String) values[i], values[i + 1]);
		} catch (JSONException e) {
			Log.e(TAG, "result error " + e);
		}
		Log.d(TAG, operation + " -> " + result);
		sendBroadcast(new Intent(PAYGATE_RESULT).putExtra("result", result.toString()).putExtra("extraParams", extraParams));
	}
}
