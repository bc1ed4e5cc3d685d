/*
 * Listener for native ad events: shown, loaded, clicked, and errors with a message.
 */
package com.adivery.sdk.plugins.unity;

@SuppressWarnings("unused")
public interface NativeCallback {
    void onAdShown();

    void onAdLoaded();

    void onAdClicked();

    void onError(String message);
}
