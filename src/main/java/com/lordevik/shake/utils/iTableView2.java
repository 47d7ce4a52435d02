package com.lordevik.shake.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class iTableView2 extends PullToRefreshBase<ListView> {

	public iTableView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// the XML attributes (id, background, padding, visibility) stay on iTableView2 only
		return new ListView(context);
	}
}
