// Stand-in for the ResponseHandler of Google's 2010 in-app billing sample: holds the registered
// PurchaseObserver, stores completed purchases and forwards billing results to the observer.
package com.lordevik.shake.bbshake.shop;

import android.content.Context;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.shop.Consts.PurchaseState;
import com.lordevik.shake.bbshake.shop.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * A purchased receipt (signature + signed JSON) is kept in PurchaseDatabase until the server
	 * confirms it, and in Application for StoreManager's upload.
	 */
	public static synchronized void purchaseResponse(Context context, PurchaseState purchaseState,
			String productId, long purchaseTime, String developerPayload, String signedData,
			String signature) {
		if (purchaseState == PurchaseState.PURCHASED) {
			Application.mSignature = signature;
			Application.mJSONData = signedData;
			PurchaseDatabase purchaseDatabase = new PurchaseDatabase(context);
			purchaseDatabase.insertValue(signature, signedData);
			purchaseDatabase.close();
		}
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
					developerPayload);
		}
	}
}
