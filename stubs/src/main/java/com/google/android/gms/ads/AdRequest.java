// Stand-in for the Google Mobile Ads SDK's ad request, so that the AdMob adapter compiles and runs without that SDK.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
