// Stand-in for the early Facebook Android SDK's dialog error type.
package com.facebook.android;

public class DialogError extends Throwable {
}
