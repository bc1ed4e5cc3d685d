// Stand-in for the Google Mobile Ads SDK's initialization status, which the AdMob adapter only logs.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{ready}";
    }
}
