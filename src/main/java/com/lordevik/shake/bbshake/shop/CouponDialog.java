package com.lordevik.shake.bbshake.shop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.MultipartPostHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon redemption. The caller sets the content view (shake_account_shop_coupon) after construction,
 * so the views are looked up in onCreate, which show() runs.
 */
public class CouponDialog extends Dialog implements View.OnClickListener {
	private EditText _edtCoupon;

	public CouponDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_edtCoupon = (EditText) findViewById(R.id.shake_account_shop_coupon_edit);
		findViewById(R.id.shake_account_shop_coupon_btn_submit).setOnClickListener(this);
	}

	/**
	 * Sends the code with the account uid to mscoupon_a.do. An empty field sends nothing.
	 */
	@Override
	public void onClick(View v) {
		String coupon = _edtCoupon.getText().toString();
		if (coupon.length() == 0)
			return;
		MultipartPostHelper post = new MultipartPostHelper();
		post.ResponseHandler(didReceiveResponse, didNotReceiveResponse);
		ArrayList<NameValuePair> dict = new ArrayList<NameValuePair>();
		dict.add(new BasicNameValuePair("accountuid", StaticInfo.staticInfo.AccountUID));
		dict.add(new BasicNameValuePair("coupon", coupon));
		post.send("mscoupon_a.do", dict);
	}

	/**
	 * Code "OK" redeems the coupon and closes the dialog; any other reply keeps it open for another try.
	 */
	private Handler didReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean redeemed = false;
			try {
				redeemed = new JSONObject(msg.getData().get("RESULT").toString()).getString("code").equals("OK");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(getContext(), redeemed ? R.string.coupon_redeemed : R.string.wrong_coupon_number,
					Toast.LENGTH_SHORT).show();
			if (redeemed)
				dismiss();
		}
	};

	private Handler didNotReceiveResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getContext(), R.string.NOConnection, Toast.LENGTH_SHORT).show();
		}
	};
}
