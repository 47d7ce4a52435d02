/*
 * Base for top-level fragments: it stores the hosting activity, cast to RootActivity, in Super
 * each time the view is created, and otherwise returns the default view.
 */
package com.lordevik.shake.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordevik.shake.bbshake.RootActivity;

public abstract class BaseFragment extends Fragment {

	public RootActivity	Super;
	public View 		view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.Super = (RootActivity) getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}


}
