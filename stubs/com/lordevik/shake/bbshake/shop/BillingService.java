// Stand-in for the BillingService of Google's 2010 in-app billing sample. The Android Market billing
// service it bound to no longer exists, so billing is reported as unsupported. Tests may set
// testPaid to make billing supported and complete every purchase locally.
package com.lordevik.shake.bbshake.shop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lordevik.shake.bbshake.shop.Consts.PurchaseState;
import com.lordevik.shake.bbshake.shop.Consts.ResponseCode;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {
	/** TESTS ONLY. true: billing is supported and requestPurchase completes the purchase at once. */
	public static boolean testPaid = false;

	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return testPaid;
	}

	/**
	 * Answers RESULT_BILLING_UNAVAILABLE, or with testPaid reports the purchase (PURCHASED with an
	 * unsigned receipt) and then RESULT_OK, both posted to the observer's Handler in that order.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		if (!testPaid) {
			ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_BILLING_UNAVAILABLE);
			return false;
		}
		String orderId = UUID.randomUUID().toString();
		long purchaseTime = System.currentTimeMillis();
		String signedData;
		try {
			JSONObject order = new JSONObject();
			order.put("orderId", orderId);
			order.put("packageName", mContext.getPackageName());
			order.put("productId", productId);
			order.put("purchaseTime", purchaseTime);
			order.put("purchaseState", PurchaseState.PURCHASED.ordinal());
			order.put("developerPayload", developerPayload);
			signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
		} catch (JSONException e) {
			ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_ERROR);
			return false;
		}
		ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, productId, purchaseTime,
				developerPayload, signedData, "unsigned-" + orderId);
		ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_OK);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(),
				testPaid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return testPaid;
	}

	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
