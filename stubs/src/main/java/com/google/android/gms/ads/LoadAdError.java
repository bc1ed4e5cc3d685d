// Stand-in for the Google Mobile Ads SDK's load error, as the AdMob adapter's load callbacks receive it.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message, null);
    }
}
