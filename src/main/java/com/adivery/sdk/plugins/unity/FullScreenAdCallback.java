/*
 * Listener for interstitial and rewarded ad events, each call naming the placement id it concerns.
 */
package com.adivery.sdk.plugins.unity;

@SuppressWarnings("unused")
public interface FullScreenAdCallback {
    void onInterstitialAdLoaded(String placementId);

    void onInterstitialAdShown(String placementId);

    void onInterstitialAdClicked(String placementId);

    void onInterstitialAdClosed(String placementId);


    void onRewardedAdLoaded(String placementId);

    void onRewardedAdShown(String placementId);

    void onRewardedAdClicked(String placementId);

    void onRewardedAdClosed(String placementId, boolean rewardedUser);


    /**
     * This one error callback serves both ad kinds; the placement id tells which ad failed.
     */
    void onError(String placementId, String message);
}
