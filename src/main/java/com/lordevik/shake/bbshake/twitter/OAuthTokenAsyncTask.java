package com.lordevik.shake.bbshake.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import twitter4j.Twitter;
import twitter4j.http.RequestToken;

/**
 * execute(requestToken, verifier): exchanges the authorized request token for an access token. The
 * handler gets what 2 with the AccessToken, or what 0 on any failure.
 */
public class OAuthTokenAsyncTask extends AsyncTask<Object, Void, Void> {
	private Twitter _twitter;
	private Handler _handler;

	public OAuthTokenAsyncTask(Context context, Twitter twitter, Handler handler) {
		_twitter = twitter;
		_handler = handler;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			_handler.obtainMessage(2, _twitter.getOAuthAccessToken((RequestToken) params[0], (String) params[1]))
					.sendToTarget();
		} catch (Throwable e) {
			e.printStackTrace();
			_handler.sendEmptyMessage(0);
		}
		return null;
	}
}
