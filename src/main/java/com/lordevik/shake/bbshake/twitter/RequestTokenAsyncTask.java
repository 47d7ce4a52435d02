package com.lordevik.shake.bbshake.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import twitter4j.Twitter;

/**
 * execute(consumerKey, consumerSecret): sets the OAuth consumer on the Twitter instance and fetches a
 * request token. The handler gets what 1 with the RequestToken, or what 0 on any failure.
 */
public class RequestTokenAsyncTask extends AsyncTask<String, Void, Void> {
	private Twitter _twitter;
	private Handler _handler;

	public RequestTokenAsyncTask(Context context, Twitter twitter, Handler handler) {
		_twitter = twitter;
		_handler = handler;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			_twitter.setOAuthConsumer(params[0], params[1]);
			_handler.obtainMessage(1, _twitter.getOAuthRequestToken()).sendToTarget();
		} catch (Throwable e) {
			e.printStackTrace();
			_handler.sendEmptyMessage(0);
		}
		return null;
	}
}
