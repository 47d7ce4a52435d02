package com.lordevik.shake.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class iMageButton extends ImageButton {
	private Drawable normalDrawable;
	private Drawable disableDrawable;

	public iMageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalDrawable = getDrawable();
	}

	// image shown while disabled; setEnabled(true) brings back the normal one
	public void setDisableResource(int resId) {
		disableDrawable = getResources().getDrawable(resId);
		if(!isEnabled())
			super.setImageDrawable(disableDrawable);
	}

	@Override
	public void setImageResource(int resId) {
		setImageDrawable(getResources().getDrawable(resId));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		normalDrawable = drawable;
		if(isEnabled() || disableDrawable == null)
			super.setImageDrawable(drawable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(disableDrawable != null)
			super.setImageDrawable(enabled ? normalDrawable : disableDrawable);
	}

	public void loadNetImage(String url) {
		new DownloadUtils(getContext()).setNetImage(url, this);
	}
}
