package com.lordevik.shake.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class iTableView extends ListView {

	public iTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
