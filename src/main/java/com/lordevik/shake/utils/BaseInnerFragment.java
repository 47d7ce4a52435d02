/*
 * Base for fragments shown over a parent BaseFragment, kept as Root. Subclasses build their view
 * in onCreateInnerView, and onCreateView slips a full-size translucent gray ImageButton beneath it
 * as a backdrop.
 */
package com.lordevik.shake.utils;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lordevik.shake.bbshake.RootActivity;

public abstract class BaseInnerFragment extends Fragment {

	public RootActivity Super;
	public BaseFragment Root;

	/**
	 * Alpha 155 of 255 over gray 0x64 (100) in each colour channel.
	 */
	private final int BG_COLOR = Color.argb(155,0x64,0x64,0x64);

	public BaseInnerFragment( BaseFragment baseFragment ) {
		Root = baseFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.Super = (RootActivity) getActivity();
		
		
		// The inner view's root must be a RelativeLayout, since it is cast to one below.
		View view = this.onCreateInnerView( inflater, container, savedInstanceState);
		ImageButton imgBg = new ImageButton( Super );

		// Index 0 puts the button below all existing children, so it draws behind them while
		// filling the parent.
		imgBg.setBackgroundColor( BG_COLOR );
		((RelativeLayout)view).addView(imgBg, 0, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
		
		return view;
	}

	
	public abstract View onCreateInnerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
