// Stand-in for the AdMob 4.x SDK's banner size.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
