/*
 * Shows a tips page inside an embedded web view. When the device reports a Wi-Fi or mobile-data
 * connection, it loads a server page built from a base URL and fixed query parameters. Otherwise
 * it asks the hosting screen, through the inherited Super field, to show its not-connected alert.
 */
package com.lordevik.shake.bbshake.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.DeviceUtils;

public class AccountTips extends BaseFragment {
	/**
	 * Both entries hold the same base URL, and only index 1 is read when the page address is
	 * built.
	 */
	private String[] mStrUrl = {
			"http://api.cardgame.example/interface/",
			"http://api.cardgame.example/interface/"
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Super.mainBack.setChangeTopImage(R.drawable.info_txt_tips); 
		View rootView = inflater.inflate(R.layout.shake_account_tips, container, false);
		
		WebView mWebTips = (WebView) rootView.findViewById(R.id.shake_account_tips_web);
		mWebTips.getSettings().setJavaScriptEnabled(true);
		mWebTips.setBackgroundColor(0); // 배경색 투명하게
		
		mWebTips.setWebChromeClient(new WebChromeClient() {
			// Left empty, so no loading progress is reported or shown.
			public void onProgressChanged(WebView view, int progress) {
			}
		});
		mWebTips.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps followed links inside this web view
			// instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// 인터넷 연결 체크
		if(DeviceUtils.deviceUtils.isWifiConnection() || DeviceUtils.deviceUtils.is3GConnection()) {
			// The base ends in a slash, so appending gives
			// .../interface/ms_infopage_a.do?getid=...&mscode=BBN.
			mWebTips.loadUrl(mStrUrl[1]+"ms_infopage_a.do?getid=4ee462860562de22520009a8&mscode="+"BBN");
		} else {
			// 인터넷 연결 안되었다는 창을 보여줌.
			Super.NotConnectAlertDialog();
		}
		return rootView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
