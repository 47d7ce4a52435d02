// Stand-in for the BillingService of Google's 2010 in-app billing sample. The Android Market billing
// service it bound to no longer exists, so billing is reported as unsupported: no purchase is ever
// completed. Only a test may install a Market that completes purchases.
package com.lordevik.shake.bbshake.shop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lordevik.shake.bbshake.shop.Consts.ResponseCode;

public class BillingService extends Service {
	/** The market that completes purchases. There is none: only a test installs one. */
	public static Market market = null;

	public interface Market {
		/** Completes the purchase, reporting it through ResponseHandler.purchaseResponse. */
		void purchase(Context context, String productId, String developerPayload);
	}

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
		return market != null;
	}

	/** Answers RESULT_BILLING_UNAVAILABLE; a market reports the purchase and then RESULT_OK. */
	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		if (market == null) {
			ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_BILLING_UNAVAILABLE);
			return false;
		}
		market.purchase(mContext, productId, developerPayload);
		ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_OK);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(),
				market != null ? ResponseCode.RESULT_OK : ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return market != null;
	}

	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
