/*
 * The constructor starts RequestTokenAsyncTask with the consumer key and secret, and mHandler
 * receives the outcome. Message 1 carries the request token, whose authorization URL is loaded
 * into the WebView. CallBack checks every loaded resource for an oauth_verifier and starts
 * OAuthTokenAsyncTask with it. Message 2 brings the access token, which is stored, reported to
 * GameResultActivity, and closes the dialog; message 0 only closes it.
 */
package com.lordevik.shake.bbshake.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.play.GameResultActivity;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.PreferenceManager;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * Dialog that runs the Twitter OAuth login in a WebView. The context must be a GameResultActivity,
 * or the cast in the constructor throws.
 */
public class TwitterActivity  extends Dialog{
	private WebView webView;
	
	private Twitter _twitter;
	private RequestToken _requestToken;
	private AccessToken _accessToken;

	private GameResultActivity _gameResultActivity;
	public TwitterActivity(Context context) {
		super(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.twitteractivity);
		
		_gameResultActivity = (GameResultActivity)context;
		
		webView = (WebView)findViewById(R.id.webView);
		webView.setWebViewClient(new CallBack());
		WebSettings setting = webView.getSettings();
		// JavaScript is enabled for the authorization page.
		setting.setJavaScriptEnabled(true);
		
		_twitter = new TwitterFactory().getInstance();
        
        //request 받기
        new RequestTokenAsyncTask(_gameResultActivity,_twitter,mHandler).execute(STATICVALUES.consumerKey,STATICVALUES.consumerSecret);
	}
	private class CallBack extends WebViewClient{
		/**
		 * Built on the activity and shared by every page load in this WebView.
		 */
		ProgressDialog dialog = new ProgressDialog(_gameResultActivity);
		public CallBack(){
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads each link in this WebView and returns true to mark the navigation as handled
			// here, not in a browser.
			view.loadUrl(url);
			PLog.e("DAY","shouldOverrideUrlLoading!"); 
			return true;
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			// "…?oauth_verifier=abc" splits into two parts with "abc" second; any parameters after
			// the verifier stay in parts[1], and a URL without it gives one part and is ignored.
			String[] parts = url.split("oauth_verifier=");
			switch(parts.length){// a URL carrying oauth_verifier means the user authorized the app
			case 2:
				// Needs _requestToken, which message 1 sets before the authorization page loads.
				new OAuthTokenAsyncTask(_gameResultActivity, _twitter,mHandler).execute(_requestToken,parts[1]);
				webView.setVisibility(View.GONE);
				dialog.dismiss();
				break;
			}
			super.onLoadResource(view, url);
			PLog.e("DAY","onLoadResource!");
		}
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			PLog.e("DAY","onReceivedError!");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			PLog.e("DAY","onPageStarted!");
			dialog.setMessage("Loading page . . .");
			// onPageStarted fires for every page, so the dialog is shown only when it is not
			// already visible.
			if(!dialog.isShowing()){
				try{
					dialog.show();
				}catch(java.lang.Exception e){// showing the progress dialog may fail; ignored
				}
			}
		}
	    @Override
		public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	dialog.dismiss();
	    }
	}
	/**
	 * Message codes: 0 closes the dialog, 1 delivers the request token, 2 delivers the access
	 * token.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				dismiss();
				break;
			case 1:
				_requestToken = (RequestToken)msg.obj;
				webView.loadUrl(_requestToken.getAuthorizationURL());
				break;
			case 2:
				_accessToken = (AccessToken)msg.obj;
				// Token and secret are saved before TwitterDialog is called.
				PreferenceManager.preferenceManager.setTwitterToken(_accessToken.getToken(),_accessToken.getTokenSecret());
				_gameResultActivity.TwitterDialog();
				dismiss();
				break;
			}
		}
	};
}
