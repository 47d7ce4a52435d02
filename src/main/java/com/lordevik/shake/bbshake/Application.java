/*
 * Holds static state shared across the app: a context set when the process starts, plus signature,
 * JSON data and transaction-type strings.
 */
package com.lordevik.shake.bbshake;

import android.content.Context;

public class Application extends android.app.Application {
	public static Context context;
	public static String mSignature = null;
	public static String mJSONData = null;
	public static String mTransactionType = null;
	public void onCreate() {
		super.onCreate();
		Application.context = getApplicationContext();
	}
}
