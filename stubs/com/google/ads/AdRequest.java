// Stand-in for the AdMob 4.x SDK's ad request.
package com.google.ads;

public class AdRequest {
}
