package com.lordevik.shake.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordevik.shake.bbshake.R;

// type 1: message + check button, type 2: message + positive/negative shop buttons
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int type, String title, View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_custom_dialog);

		((TextView)findViewById(R.id.shake_customdialog_txt_title)).setText(title);
		if(title.length() == 0)
			findViewById(R.id.shake_customdialog_layout_title).setVisibility(View.GONE);
		findViewById(R.id.shake_customdialog_layout_check).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.shake_customdialog_layout_shop).setVisibility(type == 2 ? View.VISIBLE : View.GONE);

		if(type == 1) {
			if(listener == null) {
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				};
			}
			findViewById(R.id.shake_customdialog_img_positive_check).setOnClickListener(listener);
		} else {
			findViewById(R.id.shake_customdialog_img_positive_shop).setOnClickListener(listener);
			findViewById(R.id.shake_customdialog_img_negative_shop).setOnClickListener(listener);
		}
	}

	public void setTextDialogMessage(String message) {
		((TextView)findViewById(R.id.shake_customdialog_txt_message)).setText(message);
	}

	public void setTextCheckDialogButton(String text) {
		((TextView)findViewById(R.id.shake_customdialog_txt_positive_check)).setText(text);
	}

	public void setTextShopDialogButton(String positive, String negative) {
		((TextView)findViewById(R.id.shake_customdialog_txt_positive_shop)).setText(positive);
		((TextView)findViewById(R.id.shake_customdialog_txt_negative_shop)).setText(negative);
	}

	public void setOnClickListenerShopNegative(View.OnClickListener listener) {
		findViewById(R.id.shake_customdialog_img_negative_shop).setOnClickListener(listener);
	}
}
