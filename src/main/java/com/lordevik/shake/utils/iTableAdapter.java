package com.lordevik.shake.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// row 0 is the section view, row n is getCell(n - 1)
public abstract class iTableAdapter extends BaseAdapter {
	private View sectionView;

	public void setSectionView(View v) {
		sectionView = v;
	}

	public abstract View getCell(int position, View convertView, ViewGroup parent);

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0)
			return sectionView;
		return getCell(position - 1, convertView, parent);
	}
}
