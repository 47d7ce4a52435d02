// Stand-in for the early Facebook Android SDK's API error type.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
