/*
 * Runs one in-app purchase and reports it back to the caller. onCreate takes the product from the
 * intent extras, registers an Observer with ResponseHandler and asks BillingService to start the
 * purchase. On RESULT_OK the Observer marks the transaction as new ("N") or recovered ("R") from
 * Application.mJSONData and posts the receipt to the server on a background thread. The server
 * reply reaches didReceiveResponse or didNotReceiveResponse, which show a dialog and end through
 * returnResult. onActivityResult offers an account-sync post whose reply is tagged "lordevik_sync"
 * so that didReceiveResponse finishes at once.
 */
package com.lordevik.shake.bbshake.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.iMageButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreManager extends Activity{
	
	public static final int PlayListStore=1;
	public static final int MyDeckStore=2;
	public static final int CommonStore=3;
	
	
	/**
	 * Key in this activity's private preferences; while it reads false (the default),
	 * restoreDatabase asks BillingService to restore transactions.
	 */
	protected static final String DB_INITIALIZED = "db_initialized";
	protected Observer observer;
	protected BillingService mBillingService;
	/**
	 * Last purchase reply from the server, starting empty; every success exit returns it as the
	 * "json" extra, so a sync chosen before any reply returns "".
	 */
	private String jsonString="";
	/**
	 * Billing id with a trailing "a"; the server gets the id without it and the suffixed form as
	 * transactionId.
	 */
	private String productId;
	/**
	 * Kept in a field so the dialog's own click listener can dismiss it.
	 */
	CustomDialog mPurchaseSuccessDialog;
	private String productName;
	
	private CustomDialog lordevikAccountSyncDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
				,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.storemanager);
		
		
		// Needs extras on the launching intent and runs before the try block, so a missing bundle
		// throws here; package_id "gold" becomes "golda".
		productId = getIntent().getExtras().getString("package_id")+"a";
		productName=getIntent().getExtras().getString("package_name");
		// Created on the UI thread, so it posts to the main looper; it is handed to the Observer.
		Handler handler = new Handler();
		observer = new Observer(handler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// A NullPointerException during billing setup is treated like unsupported billing: toast,
		// then finish with result 0.
		try{
			if(!checkBillingService()){
				unSupportedBilling();
				
			} else {
				// Registered before the purchase request so the response callback has an observer
				// to reach.
				ResponseHandler.register(observer);
				mBillingService.requestPurchase(productId, null);
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			unSupportedBilling();
		}
	}
	@Override
	protected void onPause() {
		// Unregisters and unbinds only when billing is supported; onResume registers again.
		if(checkBillingService()){
			ResponseHandler.unregister(observer);
			mBillingService.unbind();
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Runs the same calls unconditionally, so they can repeat after onPause has already made
		// them.
		super.onDestroy();
		ResponseHandler.unregister(observer);
		mBillingService.unbind();
	}

	@Override
	protected void onResume() {

		// Re-checks support on every resume, because the observer was removed in onPause.
		if (!checkBillingService()) {
			unSupportedBilling();
			ResponseHandler.unregister(observer);
		} else {
			ResponseHandler.register(observer);
		}
		super.onResume();
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // -1 is Activity.RESULT_OK; every other code also finishes with -1 and the stored
		  // purchase JSON.
		  if(resultCode==-1){
			  // Needs data with extras holding userKey and userName.
			  final String lordevik_uid=data.getExtras().getString("userKey");
			  final String lordevik_name=data.getExtras().getString("userName");
		    	//다이얼로그 나오게 할 곳 
			  lordevikAccountSyncDialog = new CustomDialog( StoreManager.this,2,"",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((iMageButton)v).setEnabled(false);
							
							MultipartPostHelper post = new MultipartPostHelper();

							// This tag makes didReceiveResponse finish the activity instead of
							// parsing the reply as a purchase result.
							post.tag="lordevik_sync";
							post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
							
							ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
							dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
							dict.add(new BasicNameValuePair("lordevik_uid", lordevik_uid));
							dict.add(new BasicNameValuePair("uniqueuid", StaticInfo.staticInfo.NewDeviceUID));
							dict.add(new BasicNameValuePair("ref_uid", StaticInfo.staticInfo.referenceUniqueId));
							dict.add(new BasicNameValuePair("nick", StaticInfo.staticInfo.Nickname));
							dict.add(new BasicNameValuePair("name", lordevik_name));
							
							post.send("msaccount_ad_match.do", dict);
							
						}
					});
			lordevikAccountSyncDialog.setOnClickListenerShopNegative(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
    				// Choosing "No" still finishes as success with the purchase JSON.
    				returnResult(-1,jsonString);		
				}
			});

			  
			  lordevikAccountSyncDialog.setTextDialogMessage(getResources().getString(R.string.lordevik_sync));
			  lordevikAccountSyncDialog.setTextShopDialogButton("No", "Yes");
			  lordevikAccountSyncDialog.show();
			  
		  }else{
			  returnResult(-1, jsonString);
		  }
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	  public void onBackPressed() {
	  }

	/**
	 * getPreferences is private to this activity, so the flag is not shared with other activities.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	public boolean checkBillingService() {
		return mBillingService.checkBillingSupported();
	}

	private class Observer extends PurchaseObserver {
		public Observer(Handler handler) {
			super(StoreManager.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Supported billing leads to a transaction restore; unsupported billing shows a toast
			// and finishes with result 0.
			if (supported) {
				restoreDatabase();
			} else {
				unSupportedBilling();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Only a successful request posts a receipt; any other code finishes with result 0 and
			// no JSON.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				try {

					if (Application.mJSONData != null) {
						JSONArray mOrderArrJSON = null;
						JSONObject mJSONObject = new JSONObject(Application.mJSONData);

						mOrderArrJSON = mJSONObject.getJSONArray("orders");

						// Reset to "N" only when mJSONData is present; otherwise the previous
						// value of mTransactionType is sent.
						Application.mTransactionType = "N";

						for (int i=0; i<mOrderArrJSON.length(); i++) {

							JSONObject mObjJSON = mOrderArrJSON.getJSONObject(i);

							// The first order whose productId matches, e.g. "golda" against a
							// request for "golda", marks a recovery and ends the scan.
							if (request.mProductId.equals(mObjJSON.getString("productId"))) {

								Application.mTransactionType = "R"; // Processing to recover after purchase

								break;

							}

							}

					}

				} catch (JSONException e) {

					// A parse failure is only logged, and the receipt post below still runs.
					PLog.d(getClass().getSimpleName() + "/onRequestPurchaseResponse", e.getMessage());

				}

				// The post runs off the UI thread; its reply comes back through the two Handlers.
				new Thread() {
					@Override
					public void run() {

						MultipartPostHelper post = new MultipartPostHelper();

						post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);

						ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();

						String uuid = StaticInfo.staticInfo.AccountUID;

						dict.add(new BasicNameValuePair("uuid", uuid));
						
						String dummyuid=StaticInfo.staticInfo.AccountUID;
						dict.add(new BasicNameValuePair("dummysync", dummyuid));
						// Removes the trailing "a" added in onCreate: "golda" becomes "gold".
						String productid=productId.substring(0, productId.length()-1);
						dict.add(new BasicNameValuePair("productId", productid));

						// Transaction Type: N => New Purchase, R => Recover
						
						String transactionType = Application.mTransactionType;
						dict.add(new BasicNameValuePair("transactionType", transactionType));

						String signature = Application.mSignature;
						dict.add(new BasicNameValuePair("receipt", signature));

						String signedData = Application.mJSONData;
						dict.add(new BasicNameValuePair("receipt_json", signedData));

						// Sends the suffixed form, e.g. "golda".
						String transactionId = productId;
						dict.add(new BasicNameValuePair("transactionId", transactionId));
						
						dict.add(new BasicNameValuePair("mscode", "BBN"));
						
						post.send("msbuy_object_a.do", dict);

					}
				}.start();

			}else{
				PLog.d("purchase","fail");
				returnResult(0, "");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
		}
	}

	public void unSupportedBilling() {
		Toast.makeText(this, getString(R.string.Not_Support_Billing),Toast.LENGTH_LONG).show();
		returnResult(0, "");
	}
	/**
	 * 
	 * @param data
	 * @param msg
	 * intent result
	 */
	public void returnResult(int data,String msg){
		// Reuses the launching intent, so its original extras go back with "json"; data 0 is
		// RESULT_CANCELED and -1 is RESULT_OK.
		Intent outIntent = getIntent();
		outIntent.putExtra("json", msg);
		setResult(data, outIntent);
		finish();
		
	}
	
	/**
	 * A response tagged "lordevik_sync" finishes as success with the earlier purchase JSON. Any other
	 * response is a purchase result and is kept in jsonString for later returns. If its code is
	 * not "OK", or it fails to parse, no dialog is shown and the activity stays open.
	 */
	private Handler didReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The sync post sets this tag; the purchase post sets none.
			Object tag = msg.getData().get("tag");
			
			if(!"lordevik_sync".equals(tag)){
				try {
					jsonString = msg.getData().get("RESULT").toString();
					if(new JSONObject(jsonString).getString("code").equals("OK")){
						mPurchaseSuccessDialog = new CustomDialog(StoreManager.this, 1,
								"Transaction Result", new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									    // Closed before finishing so the dialog does not outlive
									    // the activity's window.
									    mPurchaseSuccessDialog.dismiss();
									    returnResult(-1, jsonString);

									}
								});

						mPurchaseSuccessDialog.setTextDialogMessage("Successfully purchased "
								+ productName);
						mPurchaseSuccessDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						mPurchaseSuccessDialog.setTextCheckDialogButton("OK");
						mPurchaseSuccessDialog.show();
						}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
			}else if("lordevik_sync".equals(tag)){
				returnResult(-1, jsonString);
			}

		}
	};
/**
 * Shows the failure dialog only when the reply parses with code "OK"; any other code, or a parse
 * error, leaves the activity open with no dialog.
 */
private Handler didNotReceiveResponse = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String datas = msg.getData().get("RESULT").toString();
				if(new JSONObject(datas).getString("code").equals("OK")){
					CustomDialog mPurchaseSuccessDialog = new CustomDialog(StoreManager.this, 1,
							"Transaction Result", new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// Finishes with RESULT_CANCELED and an empty "json" extra.
									returnResult(0, "");

								}
							});

					mPurchaseSuccessDialog.setTextDialogMessage("Failed to purchase "
							+ productName);
					mPurchaseSuccessDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					mPurchaseSuccessDialog.setTextCheckDialogButton("OK");
					mPurchaseSuccessDialog.show();
					
				
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}

		}
	};
}
