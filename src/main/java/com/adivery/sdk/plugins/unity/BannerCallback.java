/*
 * Listener for banner ad events: clicks, loads, and errors carrying a message.
 */
package com.adivery.sdk.plugins.unity;

@SuppressWarnings("unused")
public interface BannerCallback {
    void onAdClicked();

    void onAdLoaded();

    void onError(String message);
}
