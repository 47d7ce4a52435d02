package com.lordevik.shake.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Posts name/value pairs as multipart/form-data to the server on a new thread. The reply goes to
 * the ok Handler (HTTP 200) or the fail Handler as a Message whose data holds "RESULT" (body or
 * error text) and "tag".
 */
public class MultipartPostHelper {

	private static final String TAG = "MultipartPostHelper";
	private static final String BOUNDARY = "----MultipartPostHelperBoundary";

	public String tag;

	private Handler okHandler;
	private Handler failHandler;

	public void ResponseHandler(Handler ok, Handler fail) {
		okHandler = ok;
		failHandler = fail;
	}

	public void send(final String page, final ArrayList<NameValuePair> pairs) {
		new Thread() {
			@Override
			public void run() {
				String base = System.getProperty("shake.server", "http://api.mshake.example/interface/");
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(base + page).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

					StringBuilder body = new StringBuilder();
					for (NameValuePair pair : pairs) {
						String value = pair.getValue() == null ? "" : pair.getValue();
						body.append("--").append(BOUNDARY).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(pair.getName()).append("\"\r\n")
							.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
							.append(value).append("\r\n");
					}
					body.append("--").append(BOUNDARY).append("--\r\n");

					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();

					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						reply(failHandler, "HTTP " + code);
						return;
					}

					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1) {
						buffer.write(b, 0, n);
					}
					in.close();

					reply(okHandler, new String(buffer.toByteArray(), "UTF-8"));
				} catch (Exception e) {
					PLog.d(TAG, page + " : " + e);
					reply(failHandler, e.toString());
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
		}.start();
	}

	private void reply(Handler handler, String result) {
		Bundle bundle = new Bundle();
		bundle.putString("RESULT", result);
		bundle.putString("tag", tag);

		Message msg = handler.obtainMessage();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
