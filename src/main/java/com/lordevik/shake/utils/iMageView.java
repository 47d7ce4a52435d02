package com.lordevik.shake.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class iMageView extends ImageView {

	public iMageView(Context context) {
		super(context);
	}

	public iMageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadNetImage(String url) {
		new DownloadUtils(getContext()).setNetImage(url, this);
	}
}
