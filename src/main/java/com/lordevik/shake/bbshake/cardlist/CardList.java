/*
 * Displays a card catalogue page in a web view, sending the stored account UID and a fixed mscode
 * to the server when a connection is present. Without a connection it shows the not-connected
 * alert instead.
 */
package com.lordevik.shake.bbshake.cardlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.DeviceUtils;

import org.apache.http.util.EncodingUtils;

public class CardList extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Super.mainBack.setChangeTopImage(R.drawable.cardlist_txt_cardlist); 
        View rootView = inflater.inflate(R.layout.cardlist, container, false);
        
        WebView mWeb = (WebView) rootView.findViewById(R.id.shake_cardlist_web_cardlist);
        String mUrl = "https://api.cardgame.example/interface/mscard_category_web.do";
        // The UID is concatenated without URL encoding, so a UID of 123 gives
        // "accountuid=123&mscode=BBN".
        String mUrlParam = "accountuid="+StaticInfo.staticInfo.AccountUID+"&mscode="+"BBN";
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.setBackgroundColor(0); // 배경색 투명하게

        if(DeviceUtils.deviceUtils.isWifiConnection() || DeviceUtils.deviceUtils.is3GConnection()) {
        	// The in-view link handling is installed only on the connected path, because nothing
        	// loads otherwise.
        	mWeb.setWebViewClient(new WebViewClient() { // 링크를 현재 웹뷰에서 열기
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				view.loadUrl(url);
    				return true;
    			}
    		});
        	// The URL is first requested without parameters. The same URL is then requested right
        	// away as a POST whose body is the parameter string.
        	mWeb.loadUrl(mUrl);
        	mWeb.postUrl(mUrl, EncodingUtils.getBytes(mUrlParam, "BASE64"));
        } else {
			// 인터넷 연결 안되었다는 창을 보여줌.
			Super.NotConnectAlertDialog();
		}
        
		return rootView; 
	}
}
