/*
 * Holds the Twitter consumer key and secret used by TwitterActivity.
 */
package com.lordevik.shake.bbshake.twitter;

public class STATICVALUES {
	public static String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	public static String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
}
