// Stand-in for the Cauly ad SDK's banner view: an empty view that shows no ad.
package com.cauly.android.ad;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	public AdView(Context context) {
		super(context);
	}
}
