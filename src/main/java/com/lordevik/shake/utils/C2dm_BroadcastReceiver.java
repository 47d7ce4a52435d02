/*
 * Handles Cloud to Device Messaging broadcasts: a REGISTRATION intent stores the registration id
 * in a static field, and a RECEIVE intent turns the JSON in its "msg" extra into a notification.
 * The JSON supplies an icon URL that is downloaded into a bitmap, the text, and an action deciding
 * what a tap opens. The action opens either a web URL, or an installed app's launch intent with
 * its market details page as fallback.
 */
package com.lordevik.shake.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import com.lordevik.shake.bbshake.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class C2dm_BroadcastReceiver extends BroadcastReceiver {

	private NotificationManager mNoti;
	private String c2dm_msg = "";

	/**
	 * Static so other code can read the id after registration; it is null until then, or when the
	 * intent carries no id.
	 */
	public static String registration_id = null;

	@Override
	public void onReceive( Context context, Intent intent ) {
		// Only these two actions are handled; any other action is ignored.
		if( intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION") ) {
			handleRegistration( context, intent );	
		}
		else if( intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") ) {

			c2dm_msg = intent.getExtras().getString("msg"); 
			PLog.d( getClass().getSimpleName(), c2dm_msg );

			// An icon failure (bad JSON, missing key or network error) is only logged and leaves
			// bm null, so the notification appears without the custom icon.
			Bitmap bm = null;
			try {
				JSONObject push = new JSONObject( c2dm_msg );

				URL url = new URL( push.getString("icon") );
				URLConnection conn = url.openConnection();
				conn.connect();

				BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
				bm = BitmapFactory.decodeStream( bis );
				bis.close();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


			try {
				// Parsed again so the notification is still built when the icon block failed.
				JSONObject push = new JSONObject(c2dm_msg);

				mNoti = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

				String descript = push.getString("text");

				Notification noti = new Notification( R.drawable.icon, descript, System.currentTimeMillis() );
				// The |= steps add sound and vibration to the defaults; flags is overwritten so
				// the notification clears when tapped.
				noti.defaults |= Notification.DEFAULT_SOUND;
				noti.defaults |= Notification.DEFAULT_VIBRATE;
				noti.flags = Notification.FLAG_AUTO_CANCEL;

				noti.contentView = new RemoteViews( context.getPackageName(), R.layout.notification );
				noti.contentView.setTextViewText( R.id.txtDescript, descript );

				if( bm != null ) {
					noti.contentView.setImageViewBitmap( R.id.imgIcon, bm );
				}

				// An action other than WEB or APPLICATION leaves i null, so no notification is
				// posted.
				Intent i = null;
				// WEB - Application
				if( "WEB".equals(push.getString("action")) ) {
					i = new Intent( Intent.ACTION_VIEW, Uri.parse(push.getString("action_start")) );
				}
				else if( "APPLICATION".equals(push.getString("action")) ) {
					// Falls back to the market details page for the package when it has no launch
					// intent.
					if(context.getPackageManager().getLaunchIntentForPackage(push.getString("action_start")) != null) {
						i = context.getPackageManager().getLaunchIntentForPackage( push.getString("action_start") );
					}
					else{
						i = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + push.getString("action_start")) );
					}
				}

				if( i != null ) {
					noti.contentIntent = PendingIntent.getActivity( context, 0, i, 0 );
					// The fixed id 0 means each new push replaces the previous notification.
					mNoti.notify( 0, noti );
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private void handleRegistration(Context context, Intent intent){
		// Stored even on error, when the extra is absent and the id becomes null.
		registration_id = intent.getStringExtra("registration_id");

		if( intent.getStringExtra("error") == null && intent.getStringExtra("unregistered") == null ) {
		}
	}
}
