/*
 * Fragment screen where the user types a nickname and sends it to the server, started either by
 * releasing the Enter key or by tapping the submit button. onCreateView wires both triggers to
 * start a SetNickNameTask and records in _bHasAccountFile whether an account file could be loaded.
 * When that file loads, it also fills the field from the "sjshake" preferences. The task's
 * background step builds the form fields and picks one of two endpoints by that flag. The answer
 * arrives on one of two Handlers: "OK" stores the nickname and pops the screen, and an error code
 * shows the server's message and enables the button again. _strNickName is read from the field
 * just before each task starts and is read again when a successful answer is saved.
 */
package com.lordevik.shake.bbshake.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.AccountUtils;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.CustomDialog;
import com.lordevik.shake.utils.DeviceUtils;
import com.lordevik.shake.utils.MultipartPostHelper;
import com.lordevik.shake.utils.PreferenceManager;
import com.lordevik.shake.utils.iMageButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCNickname extends BaseFragment {

	/**
	 * Nickname taken from the field when a send starts. The success handler saves this value, not
	 * the field's current text, so it must be set before execute.
	 */
	private String _strNickName;
	private EditText _EditNickname;
	private InputMethodManager _inputMethodManager;
	private iMageButton _ImgBtnSubmit;
	public DeviceUtils _DeviceUtils;
	public SharedPreferences _SharedPreferences;
	public CustomDialog _NotConnectAlert;
	public CustomDialog _errorAlert;
	/**
	 * Set once in onCreateView from loadAccountFile. It decides which endpoint doInBackground
	 * posts to and where the IDs it sends come from.
	 */
	private boolean _bHasAccountFile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState );
		
		View rootView = inflater.inflate(R.layout.shake_account_changenickname, container, false);
		
		_EditNickname = (EditText)rootView.findViewById(R.id.shake_account_changenickname_edit_nickname);
		_EditNickname.setVisibility(View.VISIBLE);
		_EditNickname.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release of Enter sends, so one press starts one task rather than
				// one for the down event and one for the up event. Returning false lets the
				// EditText handle the key as well.
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					_strNickName = _EditNickname.getText().toString();
					new SetNickNameTask().execute(Super);
				}
				return false;
			}
		});
		// Forces the keyboard open for the nickname field as the screen appears. onDestroyView
		// hides it again.
		_inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		_inputMethodManager.showSoftInput(_EditNickname, InputMethodManager.SHOW_FORCED);
		
		_ImgBtnSubmit = (iMageButton) rootView.findViewById(R.id.shake_account_changenickname_btn_submit);
		_ImgBtnSubmit.setEnabled(true);
		_ImgBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled before sending so repeated taps do not start several tasks. An error
				// answer or didNotReceiveResponse enables it again.
				_ImgBtnSubmit.setEnabled(false);
				_strNickName = _EditNickname.getText().toString();
				new SetNickNameTask().execute(Super);
				// toggleSoftInput flips the keyboard state, so it closes the keyboard that was
				// opened in onCreateView while that keyboard is still shown.
				_inputMethodManager.toggleSoftInput(0,0);
			}
		});
		// Without an account file, the top image gets -1 and the field stays empty. With one, the
		// saved "nick" value from "sjshake" is shown for editing.
		if(!AccountUtils.accountUtils.loadAccountFile()) {
			Super.mainBack.setChangeTopImage(-1);
			_bHasAccountFile = false;
		}
		else {
			Super.mainBack.setChangeTopImage(R.drawable.account_txt_changenickname);
			_bHasAccountFile = true;
			_SharedPreferences = Super.getSharedPreferences("sjshake", 0);
			_EditNickname.setText(_SharedPreferences.getString("nick", ""));
		}
	
		// A single type 1 dialog is shared by every server error code, and each handler branch
		// sets the message before showing it.
		_errorAlert = new CustomDialog(Super, 1, "Error", null);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the keyboard bound to this field's window so it does not stay up after the screen
		// is removed.
		_inputMethodManager.hideSoftInputFromWindow(_EditNickname.getWindowToken(), 0);
	}
	
	/**
	 * Runs one nickname request. doInBackground only builds and posts the fields, and the outcome
	 * comes back through the two Handlers below. Those Handlers are created with the task inside
	 * the click and key listeners, so they run on the main thread.
	 */
	private class SetNickNameTask extends AsyncTask<Context, Void, String[]> {
		
		private Handler didNicknameReceiveResponse = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The response is expected in the message bundle under "RESULT" as a JSON
					// object with "code" and, for errors, "value". A JSONException is only logged
					// and also skips refreshAccount.
					JSONObject json = new JSONObject(msg.getData().get("RESULT").toString());
					
					if(json.getString("code").equals("OK")) {
						_SharedPreferences = Super.getSharedPreferences("sjshake", 0);
						SharedPreferences.Editor _Editor = _SharedPreferences.edit();

						_Editor.putString("nick", _strNickName);
						_Editor.commit();
						Super.popView();
					}
					else {
						// Any code other than "OK" re-enables submit. Codes other than EMPTY,
						// TOOSHORT and EXIST show no dialog.
						_ImgBtnSubmit.setEnabled(true);
						if(json.getString("code").equals("EMPTY")) {
							_errorAlert.setTextDialogMessage(json.getString("value"));
							_errorAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							_errorAlert.show();	
						}
						else if(json.getString("code").equals("TOOSHORT")) {
							_errorAlert.setTextDialogMessage(json.getString("value"));
							_errorAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							_errorAlert.show();
						}
						else if(json.getString("code").equals("EXIST")) {
							_errorAlert.setTextDialogMessage(json.getString("value"));
							_errorAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							_errorAlert.show();
						}
					}
					// Reached after success and after every error code, so account data is
					// refreshed whatever the server answered.
					AccountUtils.accountUtils.refreshAccount();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		/**
		 * Used when no response arrives. It shows the shared not-connected alert and re-enables
		 * submit so the user can try again.
		 */
		private Handler didNotReceiveResponse = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Super.NotConnectAlertDialog();
				_ImgBtnSubmit.setEnabled(true);
			}
		};
		
		@Override
		protected String[] doInBackground(Context... params) {
			MultipartPostHelper post = new MultipartPostHelper();
			post.ResponseHandler(didNicknameReceiveResponse, didNotReceiveResponse);
			ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
			
			// Without an account file, the device IDs are fetched fresh into StaticInfo before
			// sending to msaccount_android.do. accountuid is "N" when PreferenceManager reports no
			// stored account UID.
			if(!_bHasAccountFile) {
				StaticInfo.staticInfo.DeviceUID = DeviceUtils.deviceUtils.getDeviceUID();
				StaticInfo.staticInfo.NewDeviceUID = DeviceUtils.deviceUtils.getNewDeviceUID();
				
				String mStrAccountUID = null;
				if(PreferenceManager.preferenceManager.getAccountUID())
					mStrAccountUID = StaticInfo.staticInfo.AccountUID;
				else
					mStrAccountUID = "N";
				dict.add(new BasicNameValuePair("nick", _strNickName));
				dict.add(new BasicNameValuePair("accountuid", mStrAccountUID));
				dict.add(new BasicNameValuePair("deviceuid", StaticInfo.staticInfo.DeviceUID));
				dict.add(new BasicNameValuePair("uniqueuid", StaticInfo.staticInfo.NewDeviceUID));
				dict.add(new BasicNameValuePair("mscode", "BBN"));
				post.send("msaccount_android.do", dict);
			}
			else {
				// With an account file, the IDs already held in StaticInfo are sent unchanged to
				// msaccountnick.do.
				dict.add(new BasicNameValuePair("nick", _strNickName));
				dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
				dict.add(new BasicNameValuePair("deviceuid", StaticInfo.staticInfo.DeviceUID));
				dict.add(new BasicNameValuePair("uniqueuid", StaticInfo.staticInfo.NewDeviceUID));
				dict.add(new BasicNameValuePair("mscode", "BBN"));
				
				post.send("msaccountnick.do", dict);
			}
			// post.send reports through the Handlers, so the task's own result stays null.
			return null;
		}
	};
}
