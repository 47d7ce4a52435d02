package com.lordevik.shake.bbshake.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lordevik.shake.bbshake.R;

import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * execute(token, tokenSecret, comment): posts the comment as a tweet with the app's consumer
 * credentials and the user's access token, then shows a toast with the outcome.
 */
public class RegistAsyncTask extends AsyncTask<String, Void, Boolean> {
	private Context _context;

	public RegistAsyncTask(Context context) {
		_context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			new TwitterFactory().getOAuthAuthorizedInstance(STATICVALUES.consumerKey,
					STATICVALUES.consumerSecret, new AccessToken(params[0], params[1]))
					.updateStatus(params[2]);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean posted) {
		Toast.makeText(_context, posted ? R.string.Shared : R.string.There_was_an_error_while_sharing,
				Toast.LENGTH_SHORT).show();
	}
}
