// Stand-in for the Google Mobile Ads SDK's error, as the AdMob adapter's callbacks receive it.
package com.google.android.gms.ads;

public class AdError {
    private final String message;
    private final AdError cause;

    public AdError(String message, AdError cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public AdError getCause() {
        return cause;
    }
}
