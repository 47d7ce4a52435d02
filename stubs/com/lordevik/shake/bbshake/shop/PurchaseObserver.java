// Stand-in for the PurchaseObserver of Google's 2010 in-app billing sample: billing callbacks, each
// posted to the Handler given at construction (the UI thread).
package com.lordevik.shake.bbshake.shop;

import android.app.Activity;
import android.os.Handler;

import com.lordevik.shake.bbshake.shop.Consts.PurchaseState;
import com.lordevik.shake.bbshake.shop.Consts.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity argument is ignored in this stub, unlike the billing sample's PurchaseObserver,
	 * which keeps it to launch the Market's buy page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
