/*
 * Account menu fragment. onClick pushes one of three sub-screens or starts the login activity with
 * request code 1. onResume reads "lordevik_uid" from StaticInfo's account values and either shows
 * the linked name with the login button disabled or shows the default label with the button
 * enabled. After a successful login, onActivityResult keeps the returned key and name and asks in
 * a dialog whether to link them; confirming posts the link request. didReceiveResponse then closes
 * the dialog and shows the linked name when the server answers "OK". The dialog, the returned uid
 * and the two login views are fields shared by these callbacks.
 */
package com.lordevik.shake.bbshake.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordevik.api.LordevikApiActivity;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.iMageButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account menu. It opens the option, nickname and tips screens and links a lordevik account through
 * LordevikApiActivity.
 */
public class AccountList extends BaseFragment implements View.OnClickListener {

	/**
	 * On "OK", the shown name comes from StaticInfo's accountValues, not from the login result.
	 * Any other code leaves the dialog open. A JSONException is only logged.
	 */
	private Handler didReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
				
				if(json.getString("code").equals("OK")) {
					lordevikAccountSyncDialog.dismiss();
					
					txtLordevik.setText(StaticInfo.staticInfo.accountValues.getString("lordevik_name"));
					btnLordevik.setEnabled(false);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	
	/**
	 * Login button, disabled once an account is linked and given its own image for the disabled
	 * state.
	 */
	private iMageButton btnLordevik;
	private TextView txtLordevik;
	private CustomDialog lordevikAccountSyncDialog;
	/**
	 * Key returned by the login activity, kept as a field so the dialog's click listener can send
	 * it later.
	 */
	private String lordevik_uid;
	
	/**
	 * A failed request is ignored: the sync dialog stays open and no message is shown.
	 */
	private Handler didNotReceiveResponse = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState );
		Super.mainBack.setChangeTopImage(R.drawable.account_txt_account);	
		
		View rootView = inflater.inflate(R.layout.shake_accountlist, container, false);
		
		// All four buttons share this fragment's onClick, which switches on the view id.
		rootView.findViewById(R.id.account_t2_btn_option).setOnClickListener(this);
		rootView.findViewById(R.id.account_t2_btn_change_nickname).setOnClickListener(this);
		rootView.findViewById(R.id.account_t2_btn_tips).setOnClickListener(this);
		rootView.findViewById(R.id.account_t2_btn_login).setOnClickListener(this);
		
		btnLordevik = (iMageButton)rootView.findViewById(R.id.account_t2_btn_login);
		btnLordevik.setDisableResource(R.drawable.account_txt_dooubaccount);
		txtLordevik = (TextView)rootView.findViewById(R.id.account_t2_txt_btn_login_txt);
		
		return rootView;
		
	}
	
	@Override
	public void onResume() {
		try {
			
			// A non-empty lordevik_uid means an account is already linked, so the button is disabled
			// and login cannot start again. If accountValues is null or lacks the key, the views
			// keep their inflated state.
			if(StaticInfo.staticInfo.accountValues.getString("lordevik_uid").length() > 0) {
				txtLordevik.setText(StaticInfo.staticInfo.accountValues.getString("lordevik_name"));
				btnLordevik.setEnabled(false);
			} else {
				// Empty uid: the default label is shown and login is allowed again.
				txtLordevik.setText(getResources().getString(R.string.lordevik));
				btnLordevik.setEnabled(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		
		switch( v.getId() ) {
		case R.id.account_t2_btn_option:
			AccountOption accountOption = new AccountOption();
			Super.pushView(accountOption);
			break;
		case R.id.account_t2_btn_change_nickname:
			AccountCNickname accountNickname = new AccountCNickname();
			Super.pushView(accountNickname);
			break;
		case R.id.account_t2_btn_tips:
			AccountTips accountTips = new AccountTips();
			Super.pushView(accountTips);
			break;
		case R.id.account_t2_btn_login:
		
			try {
				// Login starts only when nothing is linked; an account without the key has nothing
				// linked. Request code 1 is matched in onActivityResult.
				if(!StaticInfo.staticInfo.accountValues.has("lordevik_uid")
						|| StaticInfo.staticInfo.accountValues.getString("lordevik_uid").length() == 0) {
					Intent loginIntent = new Intent(Super, LordevikApiActivity.class);
					startActivityForResult(loginIntent, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			break;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request 1, the login started in onClick, is handled. A cancelled or failed login
		// shows no dialog.
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {

				// Extras are read without a check, so RESULT_OK must come with an Intent holding
				// "userKey" and "userName".
				lordevik_uid = data.getExtras().getString("userKey");
				final String lordevik_name = data.getExtras().getString("userName");

				// Dialog type 2 with "No"/"Yes" buttons. "Yes" (the negative shop button) sends the
				// link request together with the current account and device IDs; "No" only closes it.
				lordevikAccountSyncDialog = new CustomDialog (Super, 2, "", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getId() != R.id.shake_customdialog_img_negative_shop) {
							lordevikAccountSyncDialog.dismiss();
							return;
						}
						// Each confirmation creates a new helper, so a second tap sends a second
						// link request.
						MultipartPostHelper post = new MultipartPostHelper();
						post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
						ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
						
						// Besides the returned key and name, the current account, device,
						// reference ID and nickname are taken from StaticInfo at tap time.
						dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
						dict.add(new BasicNameValuePair("lordevik_uid", lordevik_uid));
						dict.add(new BasicNameValuePair("uniqueuid", StaticInfo.staticInfo.NewDeviceUID));
						dict.add(new BasicNameValuePair("ref_uid", StaticInfo.staticInfo.referenceUniqueId));
				        dict.add(new BasicNameValuePair("nick", StaticInfo.staticInfo.Nickname));
				        dict.add(new BasicNameValuePair("name", lordevik_name));
						    
				        post.send("msaccount_ad_match.do", dict);
					}
					
				});
				
				lordevikAccountSyncDialog.setTextDialogMessage(getResources().getString(R.string.lordevik_sync));
				lordevikAccountSyncDialog.setTextShopDialogButton("No", "Yes");
				lordevikAccountSyncDialog.show();
			}
		}
		  
		// Every result is also passed on to the base class after this handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
