// Stand-in for the Google Mobile Ads SDK's rewarded load callback (RewardedAd.load).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }
}
