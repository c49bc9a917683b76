/*
 * Connects this app to a separate payment service over a bound AIDL interface and turns its
 * asynchronous answers into blocking calls. init binds to the single service that resolves the
 * interface action, waits up to ten seconds, and registers one receiver for result broadcasts.
 * Each payment, refund or settlement call stores its extraParams as a match key and creates a
 * fresh latch. It then invokes the remote method and blocks until the receiver sees a result
 * broadcast with the same extraParams. The latch, key and result fields are shared between the
 * calling thread and the receiver, and each new request replaces them. Without a bound service,
 * the calls return "{}".
 */
package ru.quaralix.cachboxtouch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.quaralix.paygate.services.IGateServiceInterface;

public class PayGateServiceApi {
    private static final String SERVICE_AIDL = "ru.quaralix.paygate.services.IGateServiceInterface";
    private static final String PAYGATE_RESULT = "ru.quaralix.paygate.PAYGATE_RESULT";

    private final Context mContext;
    /**
     * Set by the connection callbacks and cleared on disconnect, while mService keeps its last
     * value.
     */
    private boolean mBinded = false;
    private IGateServiceInterface mService = null;

    /**
     * Serves two waits: init's wait for the connection and each request's wait for its result
     * broadcast. Every request replaces it with a new single-count latch.
     */
    private CountDownLatch mLatch = null;

    /**
     * Compared with each broadcast's extraParams. It starts null, so no broadcast matches before
     * the first request.
     */
    private String mCurrentExtra;
    private String mCurrentResult;

    private BroadcastReceiver mIntentReceiver;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IGateServiceInterface.Stub.asInterface(service);
            mBinded = true;
            Log.d("quaralix", "paygate onServiceConnected " + SERVICE_AIDL);
            // Counting down releases init's bounded wait as soon as the connection is made.
            mLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinded = false;
            Log.d("quaralix", "paygate onServiceDisconnected " + SERVICE_AIDL);
        }
    };

    public PayGateServiceApi(Context context) {
        this.mContext = context;
    }

    public String getEnabledFeatures()
    {
    	try {
    		Log.d("quaralix", "mService " + (mService == null) + " mBinded " + mBinded);
            // Returns "{}" when the service is not bound or the remote call throws.
            if (mService != null && mBinded) return mService.getEnabledFeatures();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "{}";
    }

    public void init() {
        try {
            // Binding is skipped once mService is set, even after a disconnect, because nothing in
            // this class sets mService back to null.
            if (mService == null) {
                Log.d("quaralix", "bind service paygate " + SERVICE_AIDL);

                Intent service = new Intent(SERVICE_AIDL);

                // createExplicitIntent returns null unless exactly one service answers the action;
                // in that case no bind is attempted.
                Intent updatedIntent = createExplicitIntent(mContext, service);

                if (updatedIntent != null) {
                    Log.d("quaralix", "bind service paygate updatedIntent != null");
                    mLatch = new CountDownLatch(1);
                    mContext.bindService(updatedIntent, mServiceConnection,
                            Context.BIND_AUTO_CREATE);
                    try {
                        // Waits at most ten seconds. On timeout init carries on and still
                        // registers the receiver, and the request calls return "{}" until
                        // onServiceConnected fires.
                        mLatch.await(10, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The receiver is registered at most once per instance, however often init runs.
            if(mIntentReceiver==null)
            	registreReceiver();
        } catch (Exception e) {
            Log.e("quaralix", "error bind service paygate " + e.getMessage());
        }
    }

    public static boolean paygateIsInstalled(Context context) {
        try {
            Intent service = new Intent(SERVICE_AIDL);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentServices(service, 0);
            // Uses the same exactly-one-match rule as createExplicitIntent, so true means init can
            // build its bind intent.
            return list != null && list.size() == 1 && list.get(0) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * bindService needs an explicit component on current Android. So the package and class of the
     * single resolved service are set on a copy of the action intent.
     */
    private Intent createExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;

        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
    
    private void registreReceiver()
    {
    	IntentFilter filter = new IntentFilter();
        filter.addAction(PAYGATE_RESULT);
        mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();			
    			Log.d("Quaralix", "Got broadcast intent name="+action);
				if(action.equals(PAYGATE_RESULT))
				{
					// Only broadcasts carrying a "result" extra count; a missing extraParams is
					// treated as an empty string.
					if(intent.hasExtra("result"))
					{
						String result = intent.getStringExtra("result");
						String extra="";
						if(intent.hasExtra("extraParams"))
							extra =  intent.getStringExtra("extraParams");
						Log.d("quaralix", PAYGATE_RESULT+" result="+result);
						Log.d("quaralix", PAYGATE_RESULT+" extraparams="+extra);
						// Broadcasts answering other requests fail this check, so a late answer to
						// an earlier request cannot release the current wait.
						if(extra.equals(mCurrentExtra))
						{
                            mCurrentResult = result;
                            mLatch.countDown();
						}
					}
				}
			}
        };
        mContext.registerReceiver(mIntentReceiver, filter);
    }
    
    /**
     * Waits on the latch with no time limit, so it returns only after a matching broadcast or an
     * interrupt; the argument is only logged.
     */
    private void waitResult(String extra)
    {
        Log.d("quaralix", "EXTRA PARAMS: " + extra);
        try {
            mLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    String processCashboxPayment(String paymentData, String extraParams, long amount, int merchantId) {
        try {
            if (mService != null && mBinded) {
	        	Log.d("quaralix", "MERCHANT: " + merchantId);

                // Clearing the result first means an interrupted wait returns an empty string
                // rather than an earlier answer.
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                // The key and latch are set before the remote call. A result that arrives before
                // waitResult starts still counts the latch down, and the later await then returns
                // at once.
                mLatch = new CountDownLatch(1);

                mService.processCashboxPayment(paymentData, extraParams, amount, merchantId);
                
            	waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }
    
    /**
     * Follows the same key, latch and wait sequence as processCashboxPayment, with the pay type
     * and comment passed through.
     */
    String processCashboxPaymentByPayType(String paymentData, String extraParams, int payType, long amount, int merchantId, String comment) {
        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                mLatch = new CountDownLatch(1);

                mService.processCashboxPaymentByPayType (paymentData, extraParams, payType, amount, merchantId, comment);
                waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }


    /**
     * Unlike the other requests, this one neither waits for a broadcast nor returns a result.
     * Clearing mCurrentExtra makes a result broadcast with no or empty extraParams pass the
     * receiver's match check.
     */
    void processCashboxFinalizeTransaction(String returnProcess, String extraParams, int merchantId) {
        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = "";
                Log.d("quaralix", "EXTRA PARAMS: " + extraParams);

                mService.processCashboxFinalizeTransaction(returnProcess, extraParams, merchantId);
                Log.d("quaralix", "returnProcess = " + returnProcess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same key, latch and wait sequence, sent to the service's settlement method for one merchant
     * id.
     */
    String processCloseDayTransaction(String paymentData, String extraParams, int merchantId) {

        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                mLatch = new CountDownLatch(1);

                mService.processCashboxSettlementByMerchantId(paymentData, extraParams, merchantId);
                Log.d("quaralix", "returnProcess = " + paymentData);
	            waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }
    
    /**
     * Same key, latch and wait sequence, with the card number and amount passed to the
     * merchant-specific refund method.
     */
    String processCashboxRefundByMerchantId(String refundData, String extraParams, String pan, long amount, int merchantId) {
        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                mLatch = new CountDownLatch(1);

                mService.processCashboxRefundByMerchantId(refundData, extraParams, pan, amount, merchantId);
                Log.d("quaralix", "returnProcess = " + refundData);
	            waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }
    
    /**
     * Same key, latch and wait sequence, with the rrn value passed through to the remote refund.
     */
    String processCashboxRefund(String refundData, String extraParams, long amount, int merchantId, String rrn) {
        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                mLatch = new CountDownLatch(1);

                mService.processCashboxRefund(refundData, extraParams, amount, merchantId, rrn);
                Log.d("quaralix", "returnProcess = " + refundData);
	            waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }
    
    /**
     * Same key, latch and wait sequence, with the pay type and comment passed to the remote
     * refund.
     */
    String processCashboxRefundByPayType(String refundData, String extraParams, int payType, long amount, int merchantId, String comment) {
        try {
            if (mService != null && mBinded) {
                mCurrentResult = "";
                mCurrentExtra = extraParams;
                mLatch = new CountDownLatch(1);

                mService.processCashboxRefundByPayType(refundData, extraParams, payType, amount, merchantId, comment);
                Log.d("quaralix", "returnProcess = " + refundData);
	            waitResult(extraParams);
                return mCurrentResult;
            } else
                return "{}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }
     
}
