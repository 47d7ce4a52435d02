// Stand-in for the publisher account library's sign-in screen: signs in at once and returns
// "userKey"/"userName" (taken from the starting intent when given, else a demo user).
package com.lordevik.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LordevikApiActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userKey = getIntent().getStringExtra("userKey");
		String userName = getIntent().getStringExtra("userName");
		Intent result = new Intent();
		result.putExtra("userKey", userKey != null ? userKey : "lordevik-demo");
		result.putExtra("userName", userName != null ? userName : "Demo User");
		setResult(RESULT_OK, result);
		finish();
	}
}
